/*
 * Declares the request objects for starting and cancelling an agent session, plus the execute and
 * cancel methods that take them.
 */
package app.agent.api;

import com.lanmezo.universal.agent.Agent;

import e.a.e.network.ApiCall;
import e.a.e.network.ApiResponse;

public interface AgentRequests {

    /**
     * Carries the Agent to start. The reply type is ApiResponse of Identity.
     */
    class AgentStartRequest extends ApiCall<ApiResponse<Identity>> {

        public final Agent agent;
        public AgentStartRequest(ApiCallback<ApiResponse<Identity>> callback, Agent agent) {
            super(callback);
            this.agent = agent;
        }
    }

    /**
     * Raw ApiCall with no type argument: it carries only the client callback.
     */
    class AgentCancelRequest extends ApiCall {

        public AgentCancelRequest(ApiCallback clientCallback) {
            super(clientCallback);
        }
    }

    void execute(AgentStartRequest request);
    void cancel(AgentCancelRequest request);
}
