package app.call.step;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import app.agent.AgentManager;
import app.call.AppContext;
import app.call.SpokenLanguagesProvider;
import app.call.StartState;
import app.call.Universal;
import app.call.languages.SpokenLanguages;
import app.live.data.LiveTranslationEntity;
import app.room.RoomView;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;
import e.e.c.z;

import java.util.Collections;
import java.util.Locale;

/**
 * Fetches the reference for the session hash.
 */
public class FetchReferenceStep extends Step implements AgentManager.ReferenceListener {

    public final SessionState params;

    public q.d<String> request;

    public static final int DEFAULT_MODE = 0;

    @Nullable
    public static Step create(@NonNull SessionState params) {
        // An empty or null ticket yields no step, so callers must handle a null return.
        if (TextUtils.isEmpty(params.ticket)) {
            Universal.LOG.e("[hash] must not be null");
            return null;
        }
        return new FetchReferenceStep(params);
    }

    public FetchReferenceStep(@NonNull SessionState params) {
        this.params = params;
    }

    @Override
    public void cancel3() {
        final q.d<String> reference = request;
        // Only a request that is still pending is cancelled; a finished one is left alone.
        if (reference != null && !reference.q()) {
            reference.cancel();
        }
        super.cancel3();
    }

    @Override
    public void start5(@NonNull Scenario scenario) {
        Universal.register(this);
    }

    @Override
    public void onServiceConnected2(ScenarioService scenarioService) {
        Log.d("FetchReferenceStep", "onServiceConnected() called with: service = [" + scenarioService + "]");
        // The fetch starts only once the scenario service is connected; the returned request is
        // kept so cancel can stop it.
        request = Universal.instance.agentManager.fetchReferenceReport(params, this);
    }

    @Override
    public void onStop() {
        Universal.unregister(this);
    }

    @Override
    public void onReset() {
        // Without a network the step fails at once instead of binding to the service.
        if (!isNetworkAvailable()) {
            failWith();
        } else {
            this.bind();
        }
    }

    @Override
    public String toString() {
        return "FetchReferenceStep{" +
                "hash='" + this.params.ticket + '\'' +
                '}';
    }

    public void reset() {
        // The request is cleared even when the step is no longer ACTIVE, so a later cancel never
        // touches it.
        this.request = null;
        if (this.state != Step.State.ACTIVE) {
            return;
        }
        unbind();
        failWith();
    }

    public final void fetchReference(UsecaseBuilder session) {
        // When a maximum attendee count is set, a conference invitation is created and the step
        // then fails rather than connecting.
        if (session.state.maxAttendees != null) {
            Universal.instance.agentManager.createConferenceInvitation(session, new AgentManager.ConferenceInvitationListener() {
                @Override
                public void onDone() {
                    FetchReferenceStep.this.failWith();
                }
            });
            return;
        }
        connect(session);
    }

    public final void connect(UsecaseBuilder session) {
        final StartState startState = AppContext.getCurrent();
        final LiveTranslationEntity liveTranslationEntity = new e.e.c.k_2(e.e.c.e0.o_2.p, e.e.c.d.IDENTITY,
                Collections.emptyMap(), false, false, false, true, false, false, false, z.DEFAULT, null, 2, 2,
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList())
                .b(session.scenarioId, LiveTranslationEntity.class);
        RoomView.Role role;
        // Role mapping: CUSTOMER becomes Host, AGENT becomes Guest, OBJECT becomes Attendee; any
        // other role throws.
        switch (session.state.role) {
            case CUSTOMER:
                role = RoomView.Role.Host;
                break;
            case AGENT:
                role = RoomView.Role.Guest;
                break;
            case OBJECT:
                role = RoomView.Role.Attendee;
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + session.state.role);
        }
        final RoomView.LocaleTag localeTag = new RoomView.LocaleTag(
                Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        final String baseUrl = session.getEnvironment().baseUrl();
        final SpokenLanguages spokenLanguages = (SpokenLanguages) ((SpokenLanguagesProvider) startState)
                .createSpokenLanguages(liveTranslationEntity, role, localeTag, baseUrl);
        final RoomView component = spokenLanguages.getComponent();
        if (component.isLive()) {
            // Waits for the first value passing the filter, takes one and stops, then continues
            // through the callback.
            component.observeMuted()
                            .i(ScenarioBooleanFilter.INSTANCE)
                            .u(1L)
                            .r(new ReadyResultCallback(this, session),
                                    l.a.a.f.b.a.e_4,
                                    l.a.a.f.b.a.c);
        } else {
            // Without a live component the step succeeds straight into the consent step.
            succeed(ConsentStep.createStep(session));
        }
    }
}
