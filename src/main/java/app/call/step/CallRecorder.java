/*
 * Defines two recorders a call step can hold: one that does nothing, and one that mirrors
 * conference recording on the agent API while it is registered on the Universal event bus between
 * start and stop. When a conference call turns ACTIVE it asks the API to create a recording built
 * from the session's code reference, the realtime platform name, the use case, the product and the
 * guest. A later RecordingEvent reporting recording marks that recording STARTED, and the call
 * ending marks it COMPLETED. Both updates act on the recording field, which this class never
 * assigns itself; this object is passed to the request callbacks as holder.
 */
package app.call.step;

import android.text.TextUtils;

import app.call.Universal;
import app.agent.api.ActiveRecordingCallback;
import app.agent.api.AgentManager;
import app.agent.api.ApiService;
import app.agent.api.DeleteRecordingCallback;
import app.agent.api.RecordingResultHolder;
import app.agent.api.RequestTracker;
import app.agent.api.StopRecordingCallback;
import app.agent.api.TokenStore;
import usecase.ReferenceConfig.Product;
import e.a.e.network.ApiResponse;
import e.a.e.network.AuthHash;
import app.session.state.UsecaseBuilder;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Recording;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.scenario.Scenario;

import java.util.Objects;

import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.StatusEvent;

import app.call2.User;
import app.eventbus.Subscribe;

public abstract class CallRecorder {

    public abstract void start(Scenario s);

    public abstract void stop();

    public static class NoOpRecorder extends CallRecorder {

        @Override
        public void start(Scenario s) {
            //no-op
        }

        @Override
        public void stop() {
            //no-op
        }
    }

    public static class RecordingSession extends CallRecorder
            implements
            RecordingResultHolder,
            RequestTracker, TokenStore {
        /**
         * The step's session supplies the guest name, use case and code reference when a recording
         * is created.
         */
        public final CallStep step;

        public final Usecase.Recording.Media media;
        /**
         * Copied into started by start, so a disabled session is never marked started.
         */
        public final boolean enabled;

        public Recording recording;
        /**
         * True between start and stop when the use case starts recording by itself (autostart): a
         * recording created meanwhile is recorded by the engine at once, any other is parked.
         */
        public boolean started;

        public RecordingSession(CallStep step, Usecase.Recording.Media media, boolean enabled) {
            this.step = step;
            this.media = media;
            this.enabled = enabled;
        }

        @Override
        public void start(Scenario s) {
            // Registering is what lets the @Subscribe handlers below receive call events, so start
            // must come before any event can be handled.
            started = enabled;
            Universal.register(this);
        }

        @Override
        public void stop() {
            started = false;
            // Once unregistered, no further status or recording events reach this object, so a
            // call ending after stop sends no COMPLETED update.
            Universal.unregister(this);
        }

        @Subscribe
        public void onCallStatusEvent(StatusEvent ev) {
            // Only conference calls are recorded; status changes on one-to-one calls are ignored.
            if (!ev.call.isConference()) {
                return;
            }
            switch (ev.status) {
                case ACTIVE:
                    UsecaseBuilder session = step.session;

                    AgentManager am = Universal.instance.preferences;
                    Objects.requireNonNull(session, "[session] must not be null");
                    Agent agent = am.getAgent();

                    User localUser = Rtcc.instance().user();

                    String guestName = session.getGuestName();
                    String usecaseId = session.usecase.id;

                    final Product productData = session.usecase.options;
                    // The product id is sent as text, or as null when the use case has no options;
                    // for example id 42 becomes "42".
                    final String productId = productData != null
                            ? String.valueOf(productData.id)
                            : null;

                    // Without a logged-in agent, a local user and a non-empty guest name, no
                    // recording is created and the later STARTED and COMPLETED updates have
                    // nothing to act on.
                    if (agent != null && localUser != null && !TextUtils.isEmpty(guestName)) {
                        ApiService api = am.apiFor(agent);
                        AuthHash token = am.createAgentToken();

                        String codeReference = session.getCodeReference();
                        String platform = Jni.nGetRealtimePlatformName();

                        // Status is left null at creation; it is set only through the later
                        // updateRecording calls.
                        final Recording.Attributes recAttributes = new Recording.Attributes(codeReference, platform, null);
                        final Recording.RecordingRelationships recRelationships = new Recording.RecordingRelationships(usecaseId, productId, guestName);
                        // The id is null because the created recording's id comes back from the
                        // API.
                        final Recording recCr = new Recording(null, recAttributes, recRelationships);

                        // The request is asynchronous, so recording can still be null when the
                        // next RecordingEvent or ENDED status arrives, and those handlers then do
                        // nothing.
                        api.createRecording(token, new ApiResponse<>(recCr, null)).enqueue(new ActiveRecordingCallback(am, this));
                    }
                    break;
                case ENDED:
                    Recording created = recording;
                    // With no created recording, because the request failed or is still pending,
                    // the end of the call sends nothing.
                    if (created != null) {

                        AgentManager agentMan = Universal.instance.preferences;
                        Objects.requireNonNull(created, "[recording] must not be null");
                        Agent agent2 = agentMan.getAgent();
                        // With no agent logged in, the handler returns and the recording's status
                        // stays unchanged on the API side.
                        if(agent2==null)
                            return;

                        ApiService api = agentMan.apiFor(agent2);
                        AuthHash authHash = agentMan.createAgentToken();

                        // Only the new status is sent; the code reference, platform and
                        // relationships are left null.
                        Recording params = new Recording(created.id, new Recording.Attributes(null, null, Recording.Attributes.Status.COMPLETED), null);

                        api.updateRecording(authHash, created.id, new ApiResponse<>(params, null)).enqueue(new DeleteRecordingCallback(agentMan, this, created));
                    }
                    break;
                default:
                    break;
            }
        }

        // Marks the created recording as started once the call reports that it is being recorded.
        @Subscribe
        public void onRecordingEvent(RecordingEvent ev) {
            Recording created = recording;
            if (created != null) {
                Recording.Attributes atts = created.attributes;
                // The update is sent only when the call reports it is recording and the local copy
                // is not already STARTED; null attributes count as not started.
                if ((atts != null ? atts.status : null) != Recording.Attributes.Status.STARTED && ev.recording) {

                    AgentManager agentMan = Universal.instance.preferences;
                    Objects.requireNonNull(created, "[recording] must not be null");
                    Agent agent2 = agentMan.getAgent();
                    if (agent2 == null)
                        return;

                    ApiService api = agentMan.apiFor(agent2);
                    AuthHash authHash = agentMan.createAgentToken();

                    Recording params = new Recording(created.id, new Recording.Attributes(null, null, Recording.Attributes.Status.STARTED), null);

                    api.updateRecording(authHash, created.id, new ApiResponse<>(params, null)).enqueue(new StopRecordingCallback(agentMan, this, created));

                }
            }
        }
    }
}
