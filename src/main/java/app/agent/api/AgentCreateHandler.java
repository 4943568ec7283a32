/*
 * Handles the first step of agent registration. It turns a created authorization token into an
 * Agent, stores it in the shared reference and chains an identity request whose reply goes to
 * next. An unsuccessful, empty or failed reply cancels the registration through listener, passing
 * the call and either the response or the throwable.
 */
package app.agent.api;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.Environment;

import e.a.e.network.ApiCall;
import e.a.e.network.ApiResponse;
import e.a.e.network.AuthHash;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgentCreateHandler implements Callback<ApiResponse<AuthorizationToken>> {

    public final AgentRequests listener;
    public final Environment environment;
    /**
     * IdentityHandler reads its agent from an AtomicReference, so it picks up the agent stored
     * here only if both are built on the same instance.
     */
    public final AtomicReference<Agent> agentRef;
    public final ApiService service;
    public final Callback<ApiResponse<Identity>> next;

    public AgentCreateHandler(AgentManager controller, AgentRequests listener,
                       Environment env, AtomicReference<Agent> agentRef,
                       ApiService service, Callback<ApiResponse<Identity>> next) {
        this.listener = listener;
        this.environment = env;
        this.agentRef = agentRef;
        this.service = service;
        this.next = next;
    }

    @Override
    public void onResponse(Call<ApiResponse<AuthorizationToken>> call, Response<ApiResponse<AuthorizationToken>> response) {
        AgentManager.logResponse(call, response);
        if (!response.isSuccessful()) {
            // The wrapped callback carries the response and no throwable; onFailure passes the
            // reverse.
            listener.cancel(new AgentRequests.AgentCancelRequest(new ApiCall.ApiCallback<>(call, response, null)));
            return;
        }
        AuthorizationToken token = ApiResponse.getData(response.body());
        if (token == null) {
            listener.cancel(new AgentRequests.AgentCancelRequest(new ApiCall.ApiCallback<>(call, response, null)));
            return;
        }
        // create new agent credentials and store it
        Agent agent = Agent.fromToken(token, environment);
        // Set before the identity call is enqueued, so the reply handler cannot run before the
        // agent is stored.
        agentRef.set(agent);
        // get identity of the agent
        AuthHash hash = new AuthHash(agent.getToken());
        // The identity request is authorized with the new agent's own token.
        service.getIdentity(hash).enqueue(next);
    }

    @Override
    public void onFailure(Call<ApiResponse<AuthorizationToken>> call, Throwable t) {
        AgentManager.logFailure(call, t);
        listener.cancel(new AgentRequests.AgentCancelRequest(new ApiCall.ApiCallback<>(call, null, t)));
    }
}
