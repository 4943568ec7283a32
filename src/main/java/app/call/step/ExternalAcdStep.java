package app.call.step;

import app.call.Universal;
import app.agent.AgentRequestResponse;
import app.sdk.core.acd.CancelAcdRequest;
import app.sdk.core.acd.CancelRequestCallback;
import app.sdk.core.acd.CreateAcdRequest;
import app.sdk.core.acd.CreateRequestCallback;
import app.sdk.core.acd.ExternalAcdApi;
import app.sdk.core.acd.ExternalAcdManager;
import usecase.ReferenceConfig;
import e.a.e.network.AuthToken;
import app.session.state.JsonMapper;
import app.session.state.UsecaseBuilder;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.guest.HttpAcdRequestSwitchMaps;
import com.lanmezo.universal.scenario.Scenario;
import o.z;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;

import app.call2.User;

/**
 * Reaches an external ACD over HTTP and waits for its incoming request on the data channel.
 */
public class ExternalAcdStep extends BaseRtccStep
    implements ExternalAcdManager.AgentRequestListener, ExternalAcdManager.VoidListener {
  public final String externalId;
  public HttpAcdRequest request;

  public ExternalAcdStep(UsecaseBuilder session, String externalId) {
    super(session);
    this.externalId = externalId;
  }

  @Override
  public void begin() {
    super.begin();
    final ExternalAcdManager manager = Universal.instance.externalAcd;
    final UsecaseBuilder session = this.session;
    final String externalId = this.externalId;
    final Usecase usecase = session.usecase;
    final User.Account account = (User.Account) Rtcc.instance().user();
    // When there is no account, the external user id is just the bare prefix.
    final String externalUser = "_acd_external_" + (account != null ? account.id : "");
    final ReferenceConfig reference = usecase.reference;
    // 0 stands for no reference.
    final int referenceId = reference != null ? reference.id : 0;
    final int usecaseId = usecase.getId();
    final CreateAcdRequest body = new CreateAcdRequest(manager.context, externalId, externalUser,
        usecaseId, referenceId, session.requestLabel(), session.requestData());
    final AuthToken token = new AuthToken(session.account.token);
    // Parsing the external id as a URL decides which endpoint gets the create request.
    final z url = z.g(externalId);
    final ExternalAcdApi api = manager.api(session);
    // A valid URL targets that endpoint directly, anything else goes to the default one.
    (url != null ? api.createAt(token, url, body) : api.create(token, body))
        .enqueue(new CreateRequestCallback(manager, this));
  }

  @Override
  public void onUnhandledOutOfBand(DataChannelOutOfBandEvent event) {
    // The base class handles "@ACD@INFO" and "@CALL_REQUEST@" first; this adds
    // "@INCOMING_REQUEST@".
    super.onUnhandledOutOfBand(event);

    final byte[] source = event.payload;
    if (source == null) {
      return;
    }

    final String message = new String(source);
    if (message.startsWith("@INCOMING_REQUEST@")) {
      final AgentRequestResponse.AgentRequestInfo info = JsonMapper.fromJson(
          AgentRequestResponse.AgentRequestInfo.class,
          message.substring(18));
      if (info != null) {
        this.handleIncomingRequest(info);
      }
    }
  }

  public final void handleIncomingRequest(AgentRequestResponse.AgentRequestInfo info) {
    this.request = new HttpAcdRequest(info.id, info.partner, info.estimatedTime, info.status);
    // Only the three mapped statuses are posted on the bus; any other status cancels the step.
    switch (HttpAcdRequestSwitchMaps.STATUS[request.status.ordinal()]) {
    case 1:
    case 2:
    case 3:
      this.rtcc.bus().post(request);
      break;
    default:
      cancel();
      break;
    }
  }

  @Override
  public void cancel() {
    // A cancel request is sent only if a request was received; clearing the field afterwards makes
    // a second cancel skip the HTTP call.
    final HttpAcdRequest request = this.request;
    if (null != request) {
      final ExternalAcdManager manager = Universal.instance.externalAcd;
      final UsecaseBuilder session = this.session;
      final AuthToken token = new AuthToken(session.account.token);
      final String requestId = request.requestId;
      final CancelAcdRequest body = new CancelAcdRequest(requestId);
      final z url;
      // A parsable extra id selects its URL; otherwise the default cancel endpoint is used with
      // the request id.
      if (request.extraId != null) {
        url = z.g(request.extraId);
      } else {
        url = null;
      }
      final ExternalAcdApi api = manager.api(session);
      (url != null ? api.cancelAt(token, url, body) : api.cancel(token, requestId, body))
          .enqueue(new CancelRequestCallback(manager, this));
      this.request = null;
    }
    super.cancel();
  }

  @Override
  public void onStart(Scenario scenario) {
    super.onStart(scenario);
  }
}
