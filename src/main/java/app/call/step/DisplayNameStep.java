/*
 * Builds and runs the scenario step that asks the user for a display name. create reads the
 * spoken-languages room component and posts back the language entry whose tag matches the
 * configured language. It then either returns the permission gate step straight away or builds
 * this step with a consent group holding the languages and host flag. Once started the step
 * listens on the event bus, posts a display-name request on reset, and succeeds into the
 * permission gate when any result event arrives.
 */
package app.call.step;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanmezo.universal.displayname.DisplayNameRequestEvent;
import com.lanmezo.universal.displayname.DisplayNameResultEvent;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import java.util.List;
import java.util.Objects;

import app.call.AppContext;
import app.call.SpokenLanguagesProvider;
import app.call.Universal;
import e.a.e.model.ConsentGroup;
import app.eventbus.Subscribe;
import app.live.model.Language;
import app.live.model.Settings;
import app.room.RoomView;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;
import net.midanex.sdk.Rtcc;

public class DisplayNameStep extends Step implements Step.Provider {

    public final ConsentGroup displayName;

    public final UsecaseBuilder session;

    public DisplayNameStep(@NonNull UsecaseBuilder session, @NonNull ConsentGroup displayName) {
        this.session = session;
        this.displayName = displayName;
    }

    @Nullable
    public static Step create(@NonNull UsecaseBuilder session) {
        // Assumes the current app context is the provider and already holds the spoken languages
        // component; otherwise the cast or the null component throws.
        final RoomView component = ((SpokenLanguagesProvider) AppContext.getCurrent()).spokenLanguages.getComponent();
        final List<Language> messages = component.getMessages();
        final Settings.Enabled.LanguageISO6391 language = component.getLanguage();
        // When either the message list or the configured language is null, nothing is posted, and
        // those null values are still passed into the consent group built below.
        if (messages != null && language != null) {
            // Pick the language whose tag matches the configured one
            final String tag = language.value;
            Language match = null;
            for (Language candidate : messages) {
                if (Objects.equals(candidate.tag, tag)) {
                    match = candidate;
                    break;
                }
            }
            if (match != null) {
                component.postMessage(match);
            }
        }
        final SessionState state = session.state;
        // Non-hosts skip the prompt when no queue id is set or a campaign is set. For example,
        // queueId "q1" with no campaign keeps this step, while a null queueId sends a guest
        // straight to the permission gate. Hosts always get this step.
        if (state.queueId == null || state.campaign != null) {
            if (!component.isHost()) {
                return PermissionGateStep.createStep(session);
            }
        }
        return new DisplayNameStep(session, new ConsentGroup("", language, messages, component.isHost()));
    }

    @NonNull
    @Override
    public UsecaseBuilder getSession() {
        return session;
    }

    @Override
    public void start(@NonNull Scenario scenario) {
        Universal.register(this);
    }

    @Override
    public void onStop() {
        Universal.unregister(this);
    }

    @Subscribe
    public void onDisplayNameResultEvent(DisplayNameResultEvent event) {
        succeed(PermissionGateStep.createStep(session));
    }

    @Override
    public void onReset() {
        bind();
        Rtcc.instance().bus().post(new DisplayNameRequestEvent(displayName));
    }
}
