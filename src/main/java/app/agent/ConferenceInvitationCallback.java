/*
 * Checks a conference invitation reply and, while the scenario step is still active, copies its
 * data into the session state and connects. The listener must be a ScenarioStepListener, because
 * its step and builder are used.
 */
package app.agent;

import android.text.TextUtils;

import app.call.AppContext;
import app.call.Universal;
import app.call.step.ScenarioStepListener;
import com.lanmezo.universal.scenario.Step;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConferenceInvitationCallback implements Callback<ConferenceInvitation> {

  private final AgentManager.ConferenceInvitationListener listener;

  public ConferenceInvitationCallback(final AgentManager manager, final AgentManager.ConferenceInvitationListener listener) {
    this.listener = listener;
  }

  @Override
  public void onResponse(Call<ConferenceInvitation> call, Response<ConferenceInvitation> response) {

    if(response.isSuccessful()) {
      ConferenceInvitation body = response.body();
      ConferenceInvitation.Conference conf;
      // The reply is usable only if a matching conference exists, its expired field is empty and
      // its mpi is not; anything else calls onFailed.
      if(body != null
          && (conf = body.findConference()) != null && TextUtils.isEmpty(conf.expired)
          && !TextUtils.isEmpty(((conf = body.findConference()) != null ? conf.mpi : null))){

        ScenarioStepListener stepListener = (ScenarioStepListener) listener;
        boolean isactive = (stepListener.step.state == Step.State.ACTIVE);
        // An inactive step drops a usable reply without calling onFailed.
        if(isactive){
          // State is filled before AppContext.connect and step.connect, so both see the mpi as
          // referrer, the host login as routing target, the suffix as reason and the case id as
          // guest name.
          stepListener.builder.state.referrer = (conf = body.findConference()) != null ? conf.mpi : null;
          stepListener.builder.state.routingTarget = body.getHostLogin();
          stepListener.builder.state.reason = body.getSuffix();
          stepListener.builder.state.guestName = (conf = body.findConference()) == null ? null : conf.caseReportId;
          AppContext.connect(stepListener.builder, null);
          stepListener.step.connect(stepListener.builder);
        }
     }else{
        ((ScenarioStepListener) listener).onFailed();
      }

    }else{
      ((ScenarioStepListener) listener).onFailed();
    }

  }

  @Override
  public void onFailure(Call<ConferenceInvitation> call, Throwable t) {
    Universal.LOG.error(t);
    ((ScenarioStepListener) listener).onFailed();
  }
}
