/*
 * Groups the result type for recording requests, which pairs the API callback with the parsed
 * recording.
 */
package app.agent.api;

import com.lanmezo.universal.agent.Recording;

import e.a.e.network.ApiCall;
import e.a.e.network.ApiResponse;

public interface RecordingResultHolder {

    class RecordingResult extends ApiCall<ApiResponse<Recording>> {

        public final Recording recording;

        public RecordingResult(ApiCall.ApiCallback<ApiResponse<Recording>> callback, Recording recording) {
            super(callback);
            this.recording = recording;
        }
    }
}
