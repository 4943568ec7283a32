/*
 * Callback for requests with no response body: any reply is ignored, and only transport failures
 * are logged.
 */
package app.agent;

import app.call.Universal;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoidCallback implements Callback<Void> {

  private final AgentManager.VoidListener listener;

  public VoidCallback(final AgentManager manager, final AgentManager.VoidListener listener) {
    this.listener = listener;
  }

  @Override
  public void onResponse(Call<Void> call, Response<Void> response) {
    // The result of the request is not acted upon.
  }

  @Override
  public void onFailure(Call<Void> call, Throwable t) {
    Universal.LOG.error(t);
  }
}
