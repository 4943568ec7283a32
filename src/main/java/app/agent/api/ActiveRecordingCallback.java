package app.agent.api;

import com.lanmezo.universal.agent.Recording;
import com.lanmezo.universal.scenario.Step;

import app.call.step.CallStep;
import app.call2.RecordingModule;
import e.a.e.network.ApiCall;
import e.a.e.network.ApiResponse;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

/**
 * Hands a newly received recording to the call recorder, which either starts recording the
 * active call right away or keeps it for later.
 */
public class ActiveRecordingCallback implements q.f_2<ApiResponse<Recording>> {

    public final RecordingResultHolder callback;

    public ActiveRecordingCallback(AgentManager owner, RecordingResultHolder callback) {
        this.callback = callback;
    }

    @Override
    public void a(q.d<ApiResponse<Recording>> call2, q.a0<ApiResponse<Recording>> response) {
        AgentManager.logResponse(call2, response);
        ApiCall.ApiCallback<ApiResponse<Recording>> call = ApiCall.ApiCallback.create(call2, response);
        // Unsuccessful responses and empty bodies are dropped silently; the recorder keeps its
        // previous state.
        if (!response.a()) {
            return;
        }

        Recording recording = ApiResponse.unwrap(response.b);
        if (recording == null) {
            return;
        }

        RecordingResultHolder.Result result = new RecordingResultHolder.Result(call, recording);
        // The holder must be a CallStep.CallRecorder, otherwise this cast throws.
        CallStep.CallRecorder recorder = (CallStep.CallRecorder) this.callback;
        Call activeCall = Rtcc.instance().call().b_4;
        // the recording only applies while both the call and its step are active
        if (activeCall != null && activeCall.h_3 == Call.f_2.ACTIVE) {
            Step step = recorder.step;
            if (step.state == Step.State.ACTIVE) {
                recorder.recording = result.recording;
                n.a.a.o_2.a mode = null;
                switch (recorder.media) {
                    case AUDIO:
                        mode = n.a.a.o_2.a.AUDIO_ONLY;
                        break;
                    case VIDEO:
                        mode = n.a.a.o_2.a.AUDIO_AND_VIDEO;
                        break;
                    // Any other media value leaves mode null, which is passed on unchanged.
                    default:
                        break;
                }
                // If recording already started, the file target is applied immediately; otherwise
                // it is parked in static RecordingModule fields for later pickup, overwriting any
                // earlier pending result.
                if (recorder.started) {
                    activeCall.x.c.c("file://" + result.recording.id, mode);
                } else {
                    RecordingModule.pendingResult = result;
                    RecordingModule.pendingMode = mode;
                }
            }
        }
    }

    @Override
    public void b(q.d<ApiResponse<Recording>> call, Throwable throwable) {
        AgentManager.logFailure(call, throwable);
    }
}
