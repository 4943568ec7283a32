/*
 * Turns numeric call events from the native layer into state changes on a single current Call,
 * kept in the call field. onCallEvent creates that call on the creation event, binds it to the
 * native call id, and then routes later events to status, recording, data, SIP and mode handling.
 * The other methods work on that call's audio, screenshare and video modules. Each of them returns
 * early when no call exists, so they only take effect after onCallEvent has created one.
 */
package app.call2;

import android.util.Log;

import app.annotation.AnnotationView;
import app.call.Universal;
import app.call2.callbacks.ModeListener;
import sip.events.SipEvent;
import app.util.Logger2;
import app.util.Preconditions;
import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.ProgressivexStopEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.VideoEvent;

public class CallListener {
    /**
     * Has no methods; DEFAULT is an empty instance for callers with nothing to supply.
     */
    public interface NoOpListener {

        NoOpListener DEFAULT = new NoOpListener() {
        };
    }

    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.CALL);
    public final Rtcc rtcc;
    /**
     * The current call. It is null until the creation event arrives and is read by every other
     * method here.
     */
    public Call call;

    public CallListener(final Rtcc rtcc, NoOpListener listener) {
        this.rtcc = rtcc;
    }

    public void onCallEvent(final int event, final int callId, final int reason,
                            final String key) {
        // Copied into a local so every check below sees the same call.
        Call call = this.call;
        if (call != null) {
            // A call made before the native side knew its id carries -1 and adopts the first id it
            // sees; after that, events for any other id are dropped.
            if (call.callId == -1) {
                call.callId = callId;
            } else if (call.callId != callId) {
                LOG.error("Wrong call id, expected [%d] but has [%d]", callId, call.callId);
                return;
            }
        }

        // Only the creation event may arrive without an existing call
        if (call == null) {
            if (event != 24832) {
                if (LOG.warnEnabled) {
                    Log.w(LOG.tag, "A [call] must exist");
                }
                return;
            }
            // The role code tells a conference call (host or attendee) from a plain one.
            call = new Call(rtcc, this, Call.CallExecutor.DEFAULT, key, reason == 65534 ? Call.CallType.CONFERENCE_HOST
                    : reason == 65533 ? Call.CallType.CONFERENCE_ATTENDEE : Call.CallType.CALL_INBOUND, null);
            // Stored before the switch so that the creation case below and later events find it.
            this.call = call;
        }

        switch (event) {
            case 24832:
                // The setup below is gated on checkCallStatus against CREATING.
                if (Preconditions.checkCallStatus(call.log, call, Call.CallStatus.CREATING)) {
                    call.callId = callId;
                    call.key = key;
                    // A call created just above with reason 65535 is already CALL_INBOUND, so this
                    // switch to CALL_OUTBOUND only affects a call that existed before the event
                    // with attendee type.
                    if (call.type == Call.CallType.CONFERENCE_ATTENDEE && reason == 65535) {
                        call.type = Call.CallType.CALL_OUTBOUND;
                    }
                    // A non-conference call gets one remote Participant whose display name is the
                    // event key.
                    if (!call.isConference()) {
                        Participant participant = new Participant();
                        participant.rtcc = call.rtcc;
                        participant.call = call;
                        participant.displayName = key;
                        call.participant = participant;
                    }
                    // A hangup asked for while the call was still being created is carried out now
                    // by queuing STOP with the native id; an inbound call otherwise waits here
                    // without starting.
                    if (call.hangupRequested) {
                        Logger2 callLog = call.log;
                        if (callLog.debugEnabled) {
                            Log.d(callLog.tag, "Call created, but hangup was requested before");
                        }
                        call.executor.startTask(Call.CallAction.STOP, callId);
                    } else if (call.type == Call.CallType.CALL_OUTBOUND || call.type == Call.CallType.CONFERENCE_ATTENDEE
                            || call.type == Call.CallType.CONFERENCE_HOST) {
                        call.start();
                    }
                }
                break;
            case 28928:
                // Recording state changes arrive as reasons of this event
                if (reason == 29088 || reason == 29089 || reason == 29104) {
                    // The call's conference recorder keeps the recording state.
                    RecordingModule recorder = call.statsCollector.recorder;
                    // PAUSED and STOPPED both post a RecordingEvent with false, so listeners only
                    // learn whether recording is on or off.
                    switch (reason) {
                        case 29088:
                            recorder.state = RecordingModule.RecordingState.RECORDING;
                            recorder.rtcc.bus.post(new RecordingEvent(recorder.call, true));
                            break;
                        case 29089:
                            recorder.state = RecordingModule.RecordingState.PAUSED;
                            recorder.rtcc.bus.post(new RecordingEvent(recorder.call, false));
                            break;
                        case 29104:
                            recorder.state = RecordingModule.RecordingState.STOPPED;
                            recorder.rtcc.bus.post(new RecordingEvent(recorder.call, false));
                            break;
                        default:
                            break;
                    }
                    // Returning here keeps recording reasons away from updateStatus.
                    return;
                }
                // Any other reason of this event goes to the call as a status change.
                call.updateStatus(reason);
                break;
            case 29187:
                // Only the low byte of reason is passed on; for example, 0x1A05 & 0xff gives 5.
                call.dataListener.process(key, reason & 0xff);
                break;
            case 29440:
                // The SIP id is stored before the event is posted, so bus subscribers can read it
                // from the call.
                call.sipId = key;
                call.rtcc.bus.post(new SipEvent(call, key));
                break;
            case 29952:
                // Bit 0x400 of reason selects driven mode. For example, reason 0x0401 sets driven
                // and 0x0001 sets standalone, and the mode listener, if set, is told in either
                // case.
                if ((reason & 0x400) == 1024) {
                    call.driven = true;
                    ModeListener modeListener = call.modeListener;
                    if (modeListener != null) {
                        modeListener.update(AnnotationView.Capability.Driven);
                    }
                } else {
                    call.driven = false;
                    ModeListener modeListener = call.modeListener;
                    if (modeListener != null) {
                        modeListener.update(AnnotationView.Capability.Standalone);
                    }
                }
                break;
            default:
                break;
        }
    }

    // --------------------------------------------------------------------------------
    // State transition methods
    // --------------------------------------------------------------------------------


    public void updateAudio(boolean add) {
        // add true asks the audio module to start and false asks it to stop. Both paths record
        // startRequested and act only while the module is active.
        if (!Preconditions.checkCallExists(LOG, call)) {
            return;
        }

        AudioModule audioModule = call.audioModule;
        Logger2 audioLog = AudioModule.log;
        if (add) {
            if (audioLog.debugEnabled) {
                Log.d(audioLog.tag, "onStart()");
            }
            if (audioModule.isActive()) {
                audioModule.startRequested = true;
                // The switch runs on the AudioState ordinal, so its case numbers depend on the
                // enum's declaration order. Ordinals 0 and 1 only log; ordinal 3 is first set to
                // STARTING and then shares the message sending of ordinal 2.
                switch (audioModule.state.ordinal()) {
                    case 0:
                        if (audioLog.infoEnabled) {
                            Log.i(audioLog.tag, "AudioModule is already [starting]");
                        }
                        break;
                    case 1:
                        if (audioLog.infoEnabled) {
                            Log.i(audioLog.tag, "AudioModule is already [started]");
                        }
                        break;
                    case 3:
                        audioModule.state = AudioModule.AudioState.STARTING;
                        // fall through
                    case 2:
                        // When the "audio" preference is false (it defaults to true), message 2 is
                        // sent before message 1, so the handler receives them in that order.
                        if (!Universal.getSettings().preferences.getBoolean("audio", true)) {
                            audioModule.handler.sendEmptyMessage(2);
                        }
                        audioModule.handler.sendEmptyMessage(1);
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (audioLog.debugEnabled) {
                Log.d(audioLog.tag, "onStop()");
            }
            if (audioModule.isActive()) {
                audioModule.startRequested = false;
                // Mirrors the start switch: ordinal 1 becomes STOPPING and joins ordinal 0 in
                // sending message 0, while ordinals 2 and 3 only log.
                switch (audioModule.state.ordinal()) {
                    case 1:
                        audioModule.state = AudioModule.AudioState.STOPPING;
                        // fall through
                    case 0:
                        audioModule.handler.sendEmptyMessage(0);
                        break;
                    case 2:
                        if (audioLog.infoEnabled) {
                            Log.i(audioLog.tag, "AudioModule is already [stopping]");
                        }
                        break;
                    case 3:
                        if (audioLog.infoEnabled) {
                            Log.i(audioLog.tag, "AudioModule is already [stopped]");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void setMute(int event, int mediaType) {

        // Toggles screenshare. Event 37635 turns directions on and 37636 turns them off, and
        // mediaType picks sending (37377), receiving (37378) or both (37379); other events are
        // ignored.
        if (!Preconditions.checkCallExists(LOG, call)) {
            return;
        }

        switch (event) {
            case 37635:
                switch (mediaType) {
                    case 37377:
                        call.screenshareModule.setSending(true);
                        break;
                    case 37378:
                        call.screenshareModule.setReceiving(true);
                        break;
                    case 37379:
                        call.screenshareModule.setReceiving(true);
                        call.screenshareModule.setSending(true);
                    default:
                        break;
                }
                break;
            case 37636:
                // The off event posts ProgressivexStopEvent first, whatever the mediaType, even
                // one that matches no case.
                rtcc.bus.post(new ProgressivexStopEvent());

                switch (mediaType) {
                    case 37377:
                        call.screenshareModule.setSending(false);
                        break;
                    case 37378:
                        call.screenshareModule.setReceiving(false);
                        break;
                    case 37379:
                        call.screenshareModule.setReceiving(false);
                        call.screenshareModule.setSending(false);
                    default:
                        break;
                }
                break;
        }
    }

    // -----------------------------------------------------------------------------------
    // Video handling
    // -----------------------------------------------------------------------------------

    public void setVideoQuality(int quality) {
        // Maps quality 0 to 3 onto QVGA, VGA, WVGA and HD_720, and -1 onto QCIF; any other value,
        // such as 7, falls back to VGA.
        if (!Preconditions.checkCallExists(LOG, call)) {
            return;
        }
        // The profile is set while holding the videoModule lock, the same lock setVideoEnabled
        // takes around its sending changes.
        synchronized (call.videoModule) {
            switch (quality) {
                case 0:
                    call.videoModule.setProfile(VideoModule.VideoProfile.QVGA);
                    break;
                case 1:
                    call.videoModule.setProfile(VideoModule.VideoProfile.VGA);
                    break;
                case 2:
                    call.videoModule.setProfile(VideoModule.VideoProfile.WVGA);
                    break;
                case 3:
                    call.videoModule.setProfile(VideoModule.VideoProfile.HD_720);
                    break;
                case -1:
                    call.videoModule.setProfile(VideoModule.VideoProfile.QCIF);
                    break;
                default:
                    call.videoModule.setProfile(VideoModule.VideoProfile.VGA);
            }
        }
    }

    public void setVideoEnabled(int event, int mediaType) {
        if (!Preconditions.checkCallExists(LOG, call)) {
            return;
        }

        final boolean enable;
        // 37424 enables and 37440 disables; any other event returns without touching video.
        switch (event) {
            case 37424:
                enable = true;
                break;
            case 37440:
                enable = false;
                break;
            default:
                return;
        }

        // 37377 changes sending only and 37378 changes receiving only. 37379 changes both under
        // the module lock and then posts one VideoEvent carrying the resulting sending and
        // receiving flags.
        switch (mediaType) {
            case 37377:
                synchronized (call.videoModule) {
                    call.videoModule.applySending(enable, false);
                }
                break;
            case 37378:
                call.videoModule.setReceiving(enable);
                break;
            case 37379:
                synchronized (call.videoModule) {
                    call.videoModule.applySending(enable, true);
                    call.videoModule.applyReceiving(enable, true);
                    call.videoModule.rtcc.bus.post(new VideoEvent(call.videoModule.call,
                            call.videoModule.sending.get(), call.videoModule.receiving.get()));
                }
                break;
            default:
                break;
        }
    }
}
