/*
 * Turns the server's reply to a guest call registration into the next move of a pincode scenario,
 * driven by the nextAction of the returned Calls.
 */
package app.agent;

import com.lanmezo.universal.guest.Calls;
import com.lanmezo.universal.scenario.Step;

import app.call.Universal;
import app.call.step.GuestPincodeCallStep;
import app.call.step.ScenarioListener;
import e.a.e.network.ApiResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallsCallback implements Callback<ApiResponse<Calls>> {

  private final AgentManager.CallsListener listener;

  public CallsCallback(final AgentManager manager, final AgentManager.CallsListener listener) {
    this.listener = listener;
  }

  @Override
  public void onResponse(Call<ApiResponse<Calls>> call, Response<ApiResponse<Calls>> response) {

    if (response.isSuccessful()) {

      Calls calls = ApiResponse.getData(response.body());
      // A missing body, data or nextAction is treated the same as an error status and ends in
      // onFailed below.
      Calls.Action action = (calls != null) ? calls.attributes.nextAction : null;
      if (action != null) {
        ScenarioListener stepListener = (ScenarioListener) listener;
        boolean isactive = (stepListener.step.state == Step.State.ACTIVE);
        switch (action) {

          // WAIT needs nothing more, but it still counts as handled, so onFailed is not called.
          case WAIT:
            break;

          // CALL acts only while the step is still ACTIVE. A step that has moved on ignores it,
          // yet the reply still counts as handled.
          case CALL:
            if (isactive) {
              GuestPincodeCallStep pincodeStep = stepListener.step;
              pincodeStep.createCallForUid(pincodeStep.pincode);
            }
            break;
        }
        return;
      }
    }

    ((ScenarioListener) listener).onFailed();
  }

  @Override
  public void onFailure(Call<ApiResponse<Calls>> call, Throwable t) {
    // Network or conversion failures are logged and then reported as failed.
    Universal.LOG.error(t);
    ((ScenarioListener) listener).onFailed();
  }
}
