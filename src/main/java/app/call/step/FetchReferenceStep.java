/*
 * Scenario step that fetches a reference report for the session ticket and then sets up the
 * spoken-languages room. On reset it fails at once without network, otherwise it binds. Once the
 * scenario service connects, it starts the fetch with itself as listener and keeps the returned
 * call so that cancel can abort it. connect builds the room component for the session role, then
 * either waits for the first muted value that passes the filter or succeeds with the consent step.
 */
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
import app.call.CallSubcomponent;
import app.call.SpokenLanguagesProvider;
import app.call.StartState;
import app.call.Universal;
import app.live.data.LiveTranslationEntity;
import app.room.RoomView;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;
import com.google.gson.Gson;

import io.reactivex.rxjava3.internal.functions.Functions;

import java.util.Locale;

/**
 * Fetches the reference for the session hash.
 */
public class FetchReferenceStep extends Step implements AgentManager.ReferenceListener {

    public final SessionState params;

    /**
     * Kept only so that cancel can abort a fetch still in flight; reset clears it to null.
     */
    public retrofit2.Call<String> request;

    public static final int DEFAULT_MODE = 0;

    @Nullable
    public static Step create(@NonNull SessionState params) {
        // TextUtils.isEmpty treats null and "" alike, so both yield a null step, and callers must
        // handle that.
        if (TextUtils.isEmpty(params.ticket)) {
            Universal.LOG.error("[hash] must not be null");
            return null;
        }
        return new FetchReferenceStep(params);
    }

    public FetchReferenceStep(@NonNull SessionState params) {
        this.params = params;
    }

    @Override
    public void cancel() {
        // Read once into a local so that the null check, the isCanceled check and the cancel all
        // use the same call object.
        final retrofit2.Call<String> reference = request;
        if (reference != null && !reference.isCanceled()) {
            reference.cancel();
        }
        super.cancel();
    }

    @Override
    public void start(@NonNull Scenario scenario) {
        Universal.register(this);
    }

    @Override
    public void onServiceConnected(ScenarioService scenarioService) {
        Log.d("FetchReferenceStep", "onServiceConnected() called with: service = [" + scenarioService + "]");
        request = Universal.instance.agentManager.fetchReferenceReport(params, this);
    }

    @Override
    public void onStop() {
        Universal.unregister(this);
    }

    @Override
    public void onReset() {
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
        this.request = null;
        // After the call is cleared, only an ACTIVE step is unbound and failed; in any other state
        // reset just drops the reference.
        if (this.state != Step.State.ACTIVE) {
            return;
        }
        unbind();
        failWith();
    }

    public final void fetchReference(UsecaseBuilder session) {
        // When a maximum attendee count is set, the conference invitation is fetched first; the
        // step connects from its answer, or fails without one.
        if (session.state.maxAttendees != null) {
            Universal.instance.agentManager.createConferenceInvitation(session, new ScenarioStepListener(this, session));
            return;
        }
        connect(session);
    }

    public final void connect(UsecaseBuilder session) {
        final StartState startState = AppContext.getCurrent();
        final LiveTranslationEntity liveTranslationEntity = new Gson().fromJson(session.usecaseJson, LiveTranslationEntity.class);
        RoomView.Role role;
        // Role mapping: HOST becomes Host, GUEST becomes Guest, ATTENDEE becomes Attendee; any
        // other role throws.
        switch (session.state.role) {
            case HOST:
                role = RoomView.Role.Host;
                break;
            case GUEST:
                role = RoomView.Role.Guest;
                break;
            case ATTENDEE:
                role = RoomView.Role.Attendee;
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + session.state.role);
        }
        // Builds the tag from the language and the country; for example "en" and "US" give
        // "en-US", and an empty country gives "en-".
        final RoomView.LocaleLanguage localeTag = new RoomView.LocaleLanguage(
                Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        final String baseUrl = session.getEnvironment().baseUrl();
        // Assumes the current start state implements SpokenLanguagesProvider; otherwise this cast
        // throws ClassCastException.
        final CallSubcomponent spokenLanguages = ((SpokenLanguagesProvider) startState)
                .spokenLanguages(liveTranslationEntity, role, localeTag, baseUrl);
        final RoomView component = spokenLanguages.getComponent();
        if (component.isLive()) {
            // Only the first muted value that passes the filter reaches ReadyResultCallback.
            // Errors go to RxJava's missing-handler, and the subscription is not kept anywhere.
            component.observeMuted()
                            .filter(ScenarioBooleanFilter.INSTANCE)
                            .take(1L)
                            .subscribe(new ReadyResultCallback(this, session),
                                    Functions.ON_ERROR_MISSING,
                                    Functions.EMPTY_ACTION);
        } else {
            succeed(ConsentStep.createStep(session));
        }
    }
}
