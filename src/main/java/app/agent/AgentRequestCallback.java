/*
 * Handles the reply to an agent request creation and passes the outcome to a listener that must be
 * an ExternalAcdStep.
 */
package app.agent;

import android.util.Log;

import java.io.IOException;

import app.call.Universal;
import app.call.step.ExternalAcdStep;
import app.session.state.JsonMapper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgentRequestCallback implements Callback<AgentRequestResponse> {

  private final AgentManager.AgentRequestListener listener;

  public AgentRequestCallback(final AgentManager manager, final AgentManager.AgentRequestListener listener) {
    this.listener = listener;
  }

  @Override
  public void onResponse(Call<AgentRequestResponse> call, Response<AgentRequestResponse> response) {
    // 410 still carries the agent request, in its error body
    if (response.isSuccessful() || response.raw().code() == 410) {
      AgentRequestResponse agentRequestResponse = response.body();
      try {
        // A 410 reply has no success body, so its error body is parsed instead. If reading it
        // fails, the value stays null and the flow falls through to cancel.
        if (response.errorBody() != null) {
          agentRequestResponse = JsonMapper.fromJson(AgentRequestResponse.class, response.errorBody().string());
        }
      } catch (IOException e) {
        Universal.LOG.error(e);
      }
      if (agentRequestResponse != null) {
        ((ExternalAcdStep) listener).handleIncomingRequest(agentRequestResponse.data);
        return;
      }
    }
    // Any other error status ends here, as does an empty body or an unreadable 410 body, and the
    // step is cancelled.
    ExternalAcdStep step = (ExternalAcdStep) listener;
    if (Universal.LOG.enabled) {
      Log.e(Universal.LOG.tag, "onRequestAgentError");
    }
    step.cancel();
  }

  @Override
  public void onFailure(Call<AgentRequestResponse> call, Throwable t) {
    Universal.LOG.error(t);
    ExternalAcdStep step = (ExternalAcdStep) listener;
    if (Universal.LOG.enabled) {
      Log.e(Universal.LOG.tag, "onRequestAgentError");
    }
    step.cancel();
  }
}
