/*
 * Builds AgentApi services and starts the asynchronous requests for a reference configuration, a
 * conference invitation and a guest call. It hands each reply to a matching Callback that carries
 * the caller's listener. A fresh service is created for every request, using the environment held
 * by the UsecaseBuilder or SessionState. The listener interfaces declare nothing, and the
 * callbacks cast them to concrete step types, so callers must pass those types.
 */
package app.agent;

import android.content.Context;

import com.lanmezo.universal.guest.Calls;

import e.a.e.network.ApiFactory;
import e.a.e.network.ApiResponse;
import e.a.e.network.AuthHash;
import e.a.e.network.AuthToken;
import app.call2.User;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;
import net.midanex.sdk.Rtcc;

import java.util.Locale;

import retrofit2.Call;

/**
 * Instantiate an {@link AgentApi agent REST API}.
 */
public class AgentManager {

  public final Context appContext;

  public AgentManager(final Context applicationContext) {
    // Stores the application-wide context rather than the Activity or other context passed in.
    this.appContext = applicationContext.getApplicationContext();
    Rtcc.instance().bus().register(this);
  }

  public final AgentApi createAgentApi(UsecaseBuilder snapshot) {
    return ApiFactory.createService(AgentApi.class, snapshot.getEnvironment());
  }

  /**
   * Fetches the reference configuration named by the session ticket; the returned call lets the
   * caller cancel it.
   */
  public final Call<String> fetchReferenceReport(SessionState state, ReferenceListener listener) {
    final Call<String> call = ApiFactory.createService(AgentApi.class, state.getEnvironment())
        .getReference(Locale.getDefault().getLanguage(), state.ticket);
    call.enqueue(new ReferenceCallback(this, listener, state));
    return call;
  }

  /**
   * Fetches the conference invitation whose id the session holds in maxAttendees.
   */
  public final void createConferenceInvitation(UsecaseBuilder session, ConferenceInvitationListener listener) {
    createAgentApi(session)
        .getConferenceInvitation(new AuthToken(session.state.ticket), session.state.maxAttendees)
        .enqueue(new ConferenceInvitationCallback(this, listener));
  }

  /**
   * Tells the backend that the guest of a pincode session is connected.
   */
  public final void createCall(UsecaseBuilder session, CallsListener listener) {
    final Calls.CallAttributes attributes = new Calls.CallAttributes();
    attributes.pincode = session.state.pincode;
    attributes.state = Calls.State.CONNECTED;
    final User user = Rtcc.instance().user();
    // Without a current user, the call is sent with only pincode and state. A suffix is added only
    // for six-digit users.
    if (user != null) {
      attributes.uid = user.getUid();
      if (user instanceof User.SixDigitsUser) {
        attributes.suffix = ((User.SixDigitsUser) user).suffix;
      }
    }
    createAgentApi(session)
        .createCall(new AuthHash(session.state.ticket), new ApiResponse<>(new Calls(attributes), null))
        .enqueue(new CallsCallback(this, listener));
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
