package app.agent.api;

import com.lanmezo.universal.agent.Recording;

import e.a.e.network.ApiResponse;

/**
 * Logs the outcome of a recording request.
 */
public class DeleteRecordingCallback implements q.f_2<ApiResponse<Recording>> {

    /**
     * Stored but not used by either callback method.
     */
    public final RequestTracker listener;
    public final Recording recording;

    public DeleteRecordingCallback(AgentManager owner, RequestTracker listener, Recording recording) {
        this.listener = listener;
        this.recording = recording;
    }

    /**
     * Only logs; the response body is not examined and nothing is updated.
     */
    @Override
    public void a(q.d<ApiResponse<Recording>> call, q.a0<ApiResponse<Recording>> response) {
        AgentManager.logResponse(call, response);
    }

    @Override
    public void b(q.d<ApiResponse<Recording>> call, Throwable throwable) {
        AgentManager.logFailure(call, throwable);
    }
}
