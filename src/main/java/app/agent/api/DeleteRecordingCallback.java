/*
 * Retrofit callback for a recording reply that only logs the result. It uses AgentManager's static
 * helpers for both the response and the failure path, and never reads the body.
 */
package app.agent.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.lanmezo.universal.agent.Recording;

import e.a.e.network.ApiResponse;

/**
 * Logs the outcome of a recording request.
 */
public class DeleteRecordingCallback implements Callback<ApiResponse<Recording>> {

    /**
     * The listener and recording are stored when the callback is built, but neither handler reads
     * them.
     */
    public final RequestTracker listener;
    public final Recording recording;

    public DeleteRecordingCallback(AgentManager owner, RequestTracker listener, Recording recording) {
        this.listener = listener;
        this.recording = recording;
    }

    @Override
    public void onResponse(Call<ApiResponse<Recording>> call, Response<ApiResponse<Recording>> response) {
        // Called for every HTTP status, including error codes. Only transport failures reach
        // onFailure.
        AgentManager.logResponse(call, response);
    }

    @Override
    public void onFailure(Call<ApiResponse<Recording>> call, Throwable throwable) {
        AgentManager.logFailure(call, throwable);
    }
}
