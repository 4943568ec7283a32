package app.agent;

import android.content.Context;

import e.a.e.network.ApiFactory;
import app.session.state.UsecaseBuilder;
import net.midanex.sdk.Rtcc;

/**
 * Instantiate an {@link AgentApi agent REST API}.
 */
public class AgentManager {

  public final Context appContext;

  public AgentManager(final Context applicationContext) {
    // Keeps the application context, not the given one, so no activity is held.
    this.appContext = applicationContext.getApplicationContext();
    // Registers on the Rtcc bus for the lifetime of this manager; nothing here unregisters it.
    Rtcc.instance().bus().register(this);
  }

  public final AgentApi createAgentApi(UsecaseBuilder snapshot) {
    // A new API instance is built for each call, bound to the snapshot's environment.
    return ApiFactory.create(AgentApi.class, snapshot.getEnvironment());
  }

  public interface ReferenceListener {
  }

  public interface VoidListener {
  }

  public interface ConferenceInvitationListener {
  }

  public interface CallsListener {
  }

  public interface AgentRequestListener {
  }
}
