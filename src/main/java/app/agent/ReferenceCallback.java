/*
 * Receives the raw reference configuration text, parses it into a ReferenceConfig and builds a
 * UsecaseBuilder from the session state given at construction. An error status, a network failure,
 * or any exception while parsing or continuing resets the FetchReferenceStep listener.
 */
package app.agent;

import app.call.AppContext;
import app.call.Universal;
import app.call.step.FetchReferenceErrorListener;
import app.call.step.FetchReferenceStep;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;
import usecase.ReferenceConfig;
import com.lanmezo.universal.scenario.Step;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReferenceCallback implements Callback<String> {

  private final AgentManager.ReferenceListener listener;

  private final SessionState scenarioData;

  public ReferenceCallback(final AgentManager manager, final AgentManager.ReferenceListener listener, final SessionState scenarioData) {
    this.listener = listener;
    this.scenarioData = scenarioData;
  }

  @Override
  public void onResponse(Call<String> call, Response<String> response) {
    if (!response.isSuccessful()) {
      ((FetchReferenceStep) listener).reset();
      return;
    }
    try {
      // Parsing uses the request URL together with the body; any exception, including a failed
      // cast, falls through to reset.
      ReferenceConfig config = ReferenceConfig.parse(call.request().url().toString(), response.body());
      UsecaseBuilder builder = new UsecaseBuilder(this.scenarioData, config);
      FetchReferenceStep step = (FetchReferenceStep) listener;
      // The request has finished, so the step's pending request is cleared before the step decides
      // what to do next, even if it is no longer active.
      step.request = null;
      // The step only continues by itself when the connection was not taken over
      if (step.state == Step.State.ACTIVE
          && !AppContext.connect(builder, new FetchReferenceErrorListener(step, builder))) {
        step.fetchReference(builder);
      }
    } catch (Exception e) {
      ((FetchReferenceStep) listener).reset();
    }

  }

  @Override
  public void onFailure(Call<String> call, Throwable t) {
    // Unlike an error status, a transport failure is also logged before the reset.
    Universal.LOG.error(t);
    ((FetchReferenceStep) listener).reset();
  }


}
