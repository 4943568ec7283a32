package app.agent;

import app.call.AppContext;
import app.call.Universal;
import app.call.step.FetchReferenceErrorListener;
import app.call.step.FetchReferenceStep;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;
import usecase.ReferenceConfig;
import com.lanmezo.universal.scenario.Step;
import q.Call;
import q.Callback;
import q.Response;

public class ReferenceCallback implements Callback<String> {

  private final AgentManager.ReferenceListener listener;

  private final SessionState scenarioData;

  /**
   * The manager argument is not kept.
   */
  public ReferenceCallback(final AgentManager manager, final AgentManager.ReferenceListener listener, final SessionState scenarioData) {
    this.listener = listener;
    this.scenarioData = scenarioData;
  }

  @Override
  public void onResponse(Call<String> call, Response<String> response) {
    // Any non-2xx response counts as a reference error, and the body is never parsed.
    if (!response.isSuccessful()) {
      ((FetchReferenceStep) listener).onReferenceError();
      return;
    }
    try {
      // Parsing uses the request URL together with the body; any exception, including a failed
      // cast, falls through to onReferenceError.
      ReferenceConfig config = ReferenceConfig.parse(call.request().url.j, response.body);
      UsecaseBuilder builder = new UsecaseBuilder(this.scenarioData, config);
      FetchReferenceStep step = (FetchReferenceStep) listener;
      // Clears the in-flight call so the step no longer treats it as pending.
      step.referenceCall = null;
      // The step only continues by itself when the connection was not taken over
      if (step.state == Step.State.ACTIVE
          && !AppContext.connect(builder, new FetchReferenceErrorListener(step, builder))) {
        // Runs only when the step is still active and AppContext.connect returned false.
        step.onReferenceLoaded(builder);
      }
    } catch (Exception e) {
      ((FetchReferenceStep) listener).onReferenceError();
    }

  }

  @Override
  public void onFailure(Call<String> call, Throwable t) {
    // Network failure: logs it, then reports the same error as a bad response.
    Universal.LOG.log(t);
    ((FetchReferenceStep) listener).onReferenceError();
  }


}
