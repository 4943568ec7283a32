/*
 * Loads the usecase for a guest that reported ready. fromGuestReady() builds a step only when the
 * stored code matches the message. That step carries a HOST session holding the code and the
 * message. onReset() fails without network or a stored agent, and otherwise binds the scenario
 * service. Once connected, it fetches the usecase by guest id with an agent token and hands the
 * answer to UsecaseCallback.
 */
package app.call.step;

import app.call.Universal;
import app.agent.api.AgentManager;
import app.agent.api.HeaderProvider;
import app.agent.api.UsecaseCallback;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import java.util.Objects;

/**
 * Loads the usecase of a guest that reported ready.
 */
public class GuestReadyStep extends Step implements HeaderProvider {
  public static final int DEFAULT_FLAG;

  public final String guestId;

  public final SessionState config;

  static {
    DEFAULT_FLAG = 0;
  }

  public GuestReadyStep(SessionState config, String guestId) {
    this.config = config;
    this.guestId = guestId;
  }

  public static GuestReadyStep fromGuestReady(GuestReady message) {
    final Code code = Universal.instance.preferences.getCode();
    // Returns null when no code is stored or the message does not match it, so callers must check.
    if (code != null && message.matchesCode(code)) {
      final SessionState config = new SessionState();
      config.role = UsecaseBuilder.Role.HOST;
      config.codeInfo = code;
      config.guestReady = message;
      // The guest id is the message's usecase id turned into a string.
      return new GuestReadyStep(config, String.valueOf(message.getUsecaseId()));
    }
    return null;
  }

  @Override
  public void onReset() {
    if (!isNetworkAvailable()) {
      failWith();
    } else if (Universal.instance.preferences.getAgent() == null) {
      failWith();
    } else {
      bind();
    }
  }

  @Override
  public void onStop() {
  }

  @Override
  public void onServiceConnected(ScenarioService service) {
    final AgentManager manager = Universal.instance.preferences;
    final String guestId = this.guestId;
    Objects.requireNonNull(guestId, "[id] must not be null");
    final Agent agent = manager.getAgent();
    if (agent == null) {
      // The agent can be gone by the time the service connects, so the step unbinds first and then
      // cancels.
      unbind();
      cancel();
    } else {
      manager.apiFor(agent).getUsecase(manager.createAgentToken(), guestId)
          .enqueue(new UsecaseCallback(manager, agent, this));
    }
  }

  @Override
  public void start(Scenario scenario) {
  }
}
