/*
 * Ties one call to a scenario step. start registers the step with Universal and starts the
 * recorder, and onStop undoes both. A call is made by placing a new Call in the engine's
 * CallListener and then asking the native layer to create it. Status events move the step on:
 * ACTIVE opens the call screen, ENDED reports the call, offers a survey and disconnects, and the
 * IDLE status that follows unbinds and succeeds the step. Data channel payloads are parsed into
 * actions and routed to annotations, messaging, propositions or capabilities, then always to the
 * session's listener and onUnhandledAction.
 */
package app.call.step;

import android.content.Context;
import android.content.Intent;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.SurveyActivity;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import app.annotation.AnnotationView;
import app.call.Universal;
import app.call.messages.CallMessenger;
import app.call2.CallListener;
import app.capability.CapabilityManager;
import app.eventbus.Subscribe;
import app.session.state.UsecaseBuilder;

import net.midanex.sdk.Call;
import net.midanex.sdk.Jni;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;

/**
 * Runs the call of a scenario once the user is connected and registered: {@link #begin()} starts
 * when the scenario service is connected, the call screen is shown while the call is active, and
 * the step ends when the engine is idle again after the call.
 */
public abstract class CallStep extends Step implements Step.Provider {

    public final UsecaseBuilder session;
    /**
     * The engine singleton, taken once at construction; every call and data channel message goes
     * through it.
     */
    public final Rtcc rtcc;
    /**
     * Never null: a use case without recording gets a NoOpRecorder.
     */
    public final CallRecorder recorder;
    /**
     * Set by the call screen's injector; in-band annotation messages are dropped while it is null.
     */
    public AnnotationView annotations;

    public CallStep(UsecaseBuilder session) {
        this.session = session;
        this.rtcc = Rtcc.instance();
        // A recording entry is kept on the server only for use cases that configure recording.
        final Usecase.Recording recording = session.usecase.attributes.recording;
        // RecordingSession receives this step together with the media and autoStart of the use
        // case's recording.
        this.recorder = recording != null
                ? new CallRecorder.RecordingSession(this, recording.media, recording.autoStart)
                : new CallRecorder.NoOpRecorder();
    }

    /**
     * Starts the work of the step once the scenario service is connected.
     */
    public abstract void begin();

    @Override
    public UsecaseBuilder getSession() {
        return session;
    }

    @Override
    public void start(Scenario scenario) {
        // Registration comes before the recorder starts, and onStop undoes the two in reverse
        // order.
        Universal.register(this);
        recorder.start(scenario);
    }

    @Override
    public void onStop() {
        recorder.stop();
        Universal.unregister(this);
    }

    @Override
    public void onReset() {
        // Binds again, the counterpart of the unbind that onRtccStatus does when the engine goes
        // idle.
        bind();
    }

    @Override
    public void onServiceConnected(ScenarioService service) {
        begin();
    }

    /**
     * Hangs up the current call and disconnects; the step then ends on the idle status.
     */
    @Override
    public void cancel() {
        // Example: with a live call and a connected engine, the call is hung up and the engine
        // disconnected, and the step later ends through succeed in onRtccStatus rather than as
        // cancelled; only an engine that is already IDLE cancels the step at once.
        final Call call = rtcc.call().call;
        if (call != null) {
            call.hangup();
        }
        if (rtcc.status() != Rtcc.Status.IDLE) {
            rtcc.disconnect();
        } else {
            super.cancel();
        }
    }

    /**
     * Posts the current step state again, so the loading screen reads the queue state anew.
     */
    public final void refreshState() {
        setState(state);
    }

    public Call.CallOptions buildCallParameters() {
        // createCallForUid and callMeetingPoint both take their options from here, so one override
        // changes both.
        return new Call.CallOptions();
    }

    public void acceptCall(Call call) {
        call.start();
    }

    /**
     * Creates an outgoing call to the uid; the call exists before the engine reports its creation,
     * so the creation event is matched to it.
     */
    public void createCallForUid(String uid) {
        final CallListener calls = rtcc.call();
        // Any call already held in the CallListener is replaced by the new one.
        calls.call = new Call(rtcc, calls, Call.CallExecutor.DEFAULT, uid, Call.CallType.CALL_OUTBOUND, buildCallParameters());
        Jni.nCreateCall(uid);
    }

    /**
     * Joins the conference of the meeting point, as its host for the host role and as an attendee
     * otherwise.
     */
    public void callMeetingPoint(MeetingPoint point) {
        final boolean host = session.state.role == UsecaseBuilder.Role.HOST;
        final CallListener calls = rtcc.call();
        // The call type and the native entry point follow the same host flag and must stay paired:
        // CONFERENCE_HOST with nCreateCallHost, CONFERENCE_ATTENDEE with nCreateCallAttendee.
        calls.call = new Call(rtcc, calls, Call.CallExecutor.DEFAULT, point.mpid,
                host ? Call.CallType.CONFERENCE_HOST : Call.CallType.CONFERENCE_ATTENDEE, buildCallParameters());
        if (host) {
            Jni.nCreateCallHost(point.mpid);
        } else {
            Jni.nCreateCallAttendee(point.mpid);
        }
    }

    public void sendDataChannelMessage(String uid, String text) {
        rtcc.dataChannel().send(text, 0, uid);
    }

    /**
     * Called with the out-of-band messages that are no data channel action.
     */
    public void onUnhandledOutOfBand(DataChannelOutOfBandEvent event) {
    }

    /**
     * Called with every data channel action received, after the session's remote state took it.
     */
    public void onUnhandledAction(DataChannelAction action) {
    }

    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        switch (event.status) {
            case ACTIVE:
                // The call screen is started from the application context each time a call becomes
                // active.
                CallActivity.start(Universal.instance.appContext);
                // The scenario's notification now shows the call and its hang-up action.
                refreshState();
                break;
            case ENDED:
                // The call's summary goes out as it ends (the loading screen closes, the debug
                // extras dump the media statistics), then the session ends with its call.
                rtcc.bus().post(new CallReportEvent(event.call));
                showSurvey();
                // The disconnect leads to the IDLE status, which onRtccStatus turns into the
                // step's success.
                rtcc.disconnect();
                break;
            // Other statuses leave the step as it is.
            default:
                break;
        }
    }

    /**
     * Opens the survey this party's use case names, if any, with the values of the call that ends.
     */
    private void showSurvey() {
        // The attributes for this party's state may be null, and Survey.with then receives null.
        final Usecase.ParticipantAttributes attributes = session.usecase.attributes(session.state);
        final Survey survey = Survey.with(attributes != null ? attributes.survey : null);
        // A missing or invalid survey shows nothing, and the disconnect that follows still runs.
        if (survey != null && survey.isValid()) {
            final Context context = Universal.instance.appContext;
            // The survey takes the session's values before it goes into the intent.
            survey.update(context, session);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            context.startActivity(new Intent(context, SurveyActivity.class)
                    .putExtra("extra.survey", survey)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Subscribe
    public void onRegistrationEvent(RegistrationEvent event) {
        // Steps that wait for the registration act on it.
    }

    @Subscribe
    public void onRtccStatus(Rtcc.Status status) {
        // Only IDLE matters here; unbind runs before succeed.
        if (status == Rtcc.Status.IDLE) {
            unbind();
            succeed();
        }
    }

    @Subscribe
    public void onDataChannelOutOfBandEvent(DataChannelOutOfBandEvent event) {
        // The parse writes the action's parameter into the holder, so the value comes back beside
        // the returned action.
        final DataChannelAction.ParameterHolder parameter = new DataChannelAction.ParameterHolder();
        final DataChannelAction action = DataChannelAction.outOfBandValueOf(event.payload, parameter);
        // A payload that is no action goes to the subclass hook unchanged.
        if (action == null) {
            onUnhandledOutOfBand(event);
        } else {
            dispatchAction(action, parameter.value);
        }
    }

    @Subscribe
    public void onDataChannelInBandEvent(DataChannelInBandEvent event) {
        final DataChannelAction.ParameterHolder parameter = new DataChannelAction.ParameterHolder();
        final DataChannelAction action = DataChannelAction.valueOf(event.payload, parameter);
        if (action == DataChannelAction.VIDEO_ANNOTATION) {
            // Annotation messages go to the annotation surface as they were received.
            if (annotations != null) {
                // The whole payload, decoded with the platform default charset, becomes the
                // message; the holder's value is not used for it.
                annotations.sendMessage(new AnnotationView.InbandMessage(new String(event.payload)));
            }
        } else if (action != null) {
            dispatchAction(action, parameter.value);
        }
    }

    private void dispatchAction(DataChannelAction action, String value) {
        // The annotation request is handled before the switch and needs both a view and a value;
        // the action still passes through the switch and the listener below.
        if (action == DataChannelAction.ANNOTATION_REQUEST && annotations != null && value != null) {
            // The other side picks the drawing tool: its JSON request drives the annotations.
            annotations.setCapability(AnnotationView.Capability.Driven);
            annotations.requestAnnotation(new AnnotationView.AnnotationRequest(value));
        }
        switch (action) {
            case MESSAGING:
                // The message goes to the messenger of the engine's current call.
                CallMessenger.forCall(rtcc, rtcc.call().call).receiveMessage(value);
                break;
            case PROPOSITION:
                // The use case's proposition for the guest: the call screen shows it.
                final Proposition proposition = Proposition.fromJson(value, session.usecase);
                // A proposition that cannot be read from the value is not posted.
                if (proposition != null) {
                    rtcc.bus().post(proposition);
                }
                break;
            case CAPABILITIES_REQUEST:
                CapabilityManager.getInstance().onRequest(value);
                break;
            case CAPABILITIES_CANCEL:
                CapabilityManager.getInstance().onCancel();
                break;
            default:
                break;
        }
        // Every action reaches captureSettings, whether handled above or not, through
        // onActionReceived and then onStateChanged; captureSettings must not be null, since it is
        // called without a check.
        final CallStepListener listener = session.captureSettings;
        listener.onActionReceived(action, value);
        listener.onStateChanged();
        onUnhandledAction(action);
    }

    /**
     * Receives the data channel actions of the remote party.
     */
    public interface CallStepListener {
        /**
         * data is the parsed parameter and may be null.
         */
        void onActionReceived(DataChannelAction action, String data);

        /**
         * Called right after onActionReceived for the same action.
         */
        void onStateChanged();
    }
}
