/*
 * Handles the Retrofit reply that carries a Recording and, while a call is in progress, applies it
 * to the recording session held in the callback field. The reply is logged first; a failed status
 * or an empty body ends the handling there. Otherwise the recording is attached to the session
 * only if the SDK's current call is ACTIVE and the session's step is ACTIVE. The session's media
 * setting picks the recording mode. If the session has already started, the call's recorder starts
 * at once; if not, the result and mode are left in RecordingModule's static fields for later use.
 */
package app.agent.api;

import com.lanmezo.universal.agent.Recording;
import com.lanmezo.universal.scenario.Step;

import app.call.step.CallRecorder;
import app.call2.RecordingModule;
import e.a.e.network.ApiCall;
import e.a.e.network.ApiResponse;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands a newly received recording to the call recorder, which either starts recording the
 * active call right away or keeps it for later.
 */
public class ActiveRecordingCallback implements Callback<ApiResponse<Recording>> {

    /**
     * Typed as RecordingResultHolder, but onResponse casts it to CallRecorder.RecordingSession.
     */
    public final RecordingResultHolder callback;

    public ActiveRecordingCallback(AgentManager owner, RecordingResultHolder callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(retrofit2.Call<ApiResponse<Recording>> call2, Response<ApiResponse<Recording>> response) {
        AgentManager.logResponse(call2, response);
        // Wraps the Retrofit call and response in the object that RecordingResult carries. It is
        // built before the success check, so it exists even on replies that are then dropped.
        ApiCall.ApiCallback<ApiResponse<Recording>> call = ApiCall.ApiCallback.success(call2, response);
        if (!response.isSuccessful()) {
            return;
        }

        // getData unwraps the body's payload. A successful reply with no data is ignored, just
        // like a failed one.
        Recording recording = ApiResponse.getData(response.body());
        if (recording == null) {
            return;
        }

        RecordingResultHolder.RecordingResult result = new RecordingResultHolder.RecordingResult(call, recording);
        // The holder must be a CallRecorder.RecordingSession, otherwise this cast throws.
        CallRecorder.RecordingSession recorder = (CallRecorder.RecordingSession) this.callback;
        // The active call is read from the Rtcc singleton at the moment the reply arrives, not
        // when the request was sent.
        Call activeCall = Rtcc.instance().call().call;
        // the recording only applies while both the call and its step are active
        if (activeCall != null && activeCall.status == Call.CallStatus.ACTIVE) {
            Step step = recorder.step;
            if (step.state == Step.State.ACTIVE) {
                recorder.recording = result.recording;
                // Any media value other than AUDIO or AUDIO_AND_VIDEO leaves mode null, and that
                // null is passed on as it is.
                RecordingModule.RecordingMode mode = null;
                switch (recorder.media) {
                    case AUDIO:
                        mode = RecordingModule.RecordingMode.AUDIO_ONLY;
                        break;
                    case AUDIO_AND_VIDEO:
                        mode = RecordingModule.RecordingMode.AUDIO_AND_VIDEO;
                        break;
                    default:
                        break;
                }
                if (recorder.started) {
                    activeCall.statsCollector.recorder.start("file://" + result.recording.id, mode);
                } else {
                    // These are static fields shared across the app, so a later pending result
                    // overwrites one that has not been consumed yet.
                    RecordingModule.pendingResult = result;
                    RecordingModule.pendingMode = mode;
                }
            }
        }
    }

    @Override
    public void onFailure(retrofit2.Call<ApiResponse<Recording>> call, Throwable throwable) {
        AgentManager.logFailure(call, throwable);
    }
}
