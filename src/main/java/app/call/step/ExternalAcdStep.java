/*
 * Reaches an external ACD over HTTP. begin() posts an agent request built from the session,
 * authorised by the session ticket. When externalId parses as a URL, the request goes to that
 * endpoint instead of the default one. A later "@INCOMING_REQUEST@" data-channel message is stored
 * as the current request, and then either posted on the RTCC bus or cancelled, depending on its
 * status. cancel() tells the server to drop the stored request before the base cancel runs.
 */
package app.call.step;

import app.call.Universal;
import app.agent.AgentApi;
import app.agent.AgentManager;
import app.agent.AgentRequest;
import app.agent.AgentRequestCallback;
import app.agent.AgentRequestCreate;
import app.agent.AgentRequestResponse;
import app.agent.VoidCallback;
import usecase.ReferenceConfig;
import e.a.e.network.AuthToken;
import app.session.state.JsonMapper;
import app.session.state.UsecaseBuilder;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.guest.HttpAcdRequestSwitchMaps;
import com.lanmezo.universal.scenario.Scenario;
import okhttp3.HttpUrl;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;

import app.call2.User;

/**
 * Reaches an external ACD over HTTP and waits for its incoming request on the data channel.
 */
public class ExternalAcdStep extends BaseRtccStep
    implements AgentManager.AgentRequestListener, AgentManager.VoidListener {
  public final String externalId;
  public HttpAcdRequest request;

  public ExternalAcdStep(UsecaseBuilder session, String externalId) {
    super(session);
    this.externalId = externalId;
  }

  @Override
  public void begin() {
    super.begin();
    final AgentManager manager = Universal.instance.agentManager;
    final UsecaseBuilder session = this.session;
    final String externalId = this.externalId;
    final Usecase usecase = session.usecase;
    final User user = Rtcc.instance().user();
    // When there is no user, the external user id is just the bare prefix.
    final String externalUser = "_acd_external_" + (user != null ? user.getUid() : "");
    final ReferenceConfig.Product reference = usecase.options;
    // 0 stands in for the reference id when the usecase has no options.
    final int referenceId = reference != null ? reference.id : 0;
    final int usecaseId = usecase.parseId();
    final AgentRequestCreate body = new AgentRequestCreate(manager.appContext, externalId, externalUser,
        usecaseId, referenceId, session.getCodeReference(), session.getGuestName());
    final AuthToken token = new AuthToken(session.state.ticket);
    // OkHttp returns null for anything that is not an http or https URL, and a null result selects
    // the default endpoint.
    final HttpUrl url = HttpUrl.parse(externalId);
    final AgentApi api = manager.createAgentApi(session);
    // A valid URL targets that endpoint directly, anything else goes to the default one.
    (url != null ? api.createAgentRequestAt(token, url, body) : api.createAgentRequest(token, body))
        .enqueue(new AgentRequestCallback(manager, this));
  }

  @Override
  public void onUnhandledOutOfBand(DataChannelOutOfBandEvent event) {
    // The base handler runs first, so ACD info and call request messages are still handled here.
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
      // A payload the mapper cannot read yields null and is dropped.
      if (info != null) {
        this.handleIncomingRequest(info);
      }
    }
  }

  public final void handleIncomingRequest(AgentRequestResponse.AgentRequestInfo info) {
    // The request is stored before the status check, so a status that leads to cancel() still
    // sends the server-side cancel for it.
    this.request = new HttpAcdRequest(info.id, info.partner, info.estimatedTime, info.status);
    // Statuses that map to cases 1 to 3 are posted on the bus. Any other status, including
    // unmapped ones, cancels the step.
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
    final HttpAcdRequest request = this.request;
    if (null != request) {
      final AgentManager manager = Universal.instance.agentManager;
      final UsecaseBuilder session = this.session;
      final AuthToken token = new AuthToken(session.state.ticket);
      final String requestId = request.requestId;
      final AgentRequest body = new AgentRequest(requestId);
      final HttpUrl url;
      // An extraId that parses as a URL makes the request an update at that URL. Otherwise it is
      // cancelled by requestId at the default endpoint.
      if (request.extraId != null) {
        url = HttpUrl.parse(request.extraId);
      } else {
        url = null;
      }
      final AgentApi api = manager.createAgentApi(session);
      (url != null ? api.updateAgentRequestAt(token, url, body) : api.cancelAgentRequest(token, requestId, body))
          .enqueue(new VoidCallback(manager, this));
      // The field is cleared, so a repeated cancel() skips the HTTP call and only runs the base
      // cancel.
      this.request = null;
    }
    super.cancel();
  }

  @Override
  public void start(Scenario scenario) {
    super.start(scenario);
  }
}
