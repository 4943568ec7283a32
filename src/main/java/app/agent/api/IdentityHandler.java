/*
 * Handles the second step of agent registration. It parses the identity reply into a session
 * state, clears the controller's previous session, applies the new registration with the agent
 * from the shared reference, and reports start to the listener. A non-success status, an
 * unparsable body or a transport failure cancels instead.
 */
package app.agent.api;

import com.lanmezo.universal.agent.Agent;

import e.a.e.network.ApiCall;
import e.a.e.network.ApiResponse;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IdentityHandler implements Callback<ApiResponse<Identity>> {

    public final AgentManager controller;
    public final AgentRequests listener;
    public final AtomicReference<Agent> agentRef;

    public IdentityHandler(AgentManager controller, AgentRequests listener, AtomicReference<Agent> agentRef) {
        this.controller = controller;
        this.listener = listener;
        this.agentRef = agentRef;
    }

    @Override
    public void onResponse(Call<ApiResponse<Identity>> call, Response<ApiResponse<Identity>> response) {
        AgentManager.logResponse(call, response);
        if (!response.isSuccessful()) {
            listener.cancel(new AgentRequests.AgentCancelRequest(new ApiCall.ApiCallback<>(call, response, null)));
            return;
        }
        // A null result means SessionState could not build a session from the body; it is treated
        // like an HTTP error.
        SessionState session = SessionState.fromResponse(response.body());
        if (session == null) {
            listener.cancel(new AgentRequests.AgentCancelRequest(new ApiCall.ApiCallback<>(call, response, null)));
            return;
        }
        // clear the previous session (if any)
        controller.clearSession(controller.getAgent(), false);
        // This is the agent AgentCreateHandler stored, when both handlers share the reference.
        Agent agent = agentRef.get();
        AgentManager.applyRegistration(controller, session, agent);
        // Reports success only after the registration is applied, so the listener sees the new
        // agent already in place.
        listener.execute(new AgentRequests.AgentStartRequest(ApiCall.ApiCallback.success(call, response), agent));
    }

    @Override
    public void onFailure(Call<ApiResponse<Identity>> call, Throwable t) {
        AgentManager.logFailure(call, t);
        listener.cancel(new AgentRequests.AgentCancelRequest(new ApiCall.ApiCallback<>(call, null, t)));
    }
}
