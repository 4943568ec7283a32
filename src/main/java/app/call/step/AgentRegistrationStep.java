/*
 * Registers this device as an agent. start() registers the step on the app bus and saves the
 * default environment, and onReset() asks Firebase for the instance id on the main thread. On
 * success, the step switches the default environment to the session's one and builds an
 * authorization token from the agent name and the FCM token. It then enqueues the create call
 * unless a registration is already in flight. The outcome comes back through execute() or
 * cancel(request), which toast and then succeed or fail. Every callback is ignored unless the step
 * is ACTIVE. onStop() unregisters the step and puts back the saved environment.
 */
package app.call.step;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import app.call.Universal;
import app.agent.api.AgentCreateHandler;
import app.agent.api.AgentManager;
import app.agent.api.AgentRequests;
import app.agent.api.ApiService;
import app.agent.api.AuthorizationToken;
import app.agent.api.IdentityHandler;
import app.agent.api.RegistrationForwarder;
import e.a.e.network.ApiCall;
import e.a.e.network.ApiResponse;
import app.session.state.SessionState;
import app.support.LazyValue;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import io.xoi.visionlive.R;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import app.util.Logger2;

public class AgentRegistrationStep extends Step implements OnSuccessListener,
    AgentRequests, OnFailureListener {

  public static final Logger2 LOG = Logger2.create("AgentRegistrationStep", "AgentRegistrationStep");

  public final Context context;
  public final String agentName;
  public final SessionState agentConfig;
  public final LazyValue<Environment> environmentStore;
  public Environment environment;

  public AgentRegistrationStep(final String name, final SessionState state) {
    final Universal universal = Universal.instance;
    this.context = universal.appContext;
    this.agentConfig = state;
    this.agentName = name;
    this.environmentStore = universal.settings.defaultEnvironment();
  }

  @Override
  public void onStop() {
    Universal.unregister(this);

    // Restores the environment saved in start(), undoing the override made in onSuccess().
    this.environmentStore.set(environment);
  }

  @Override
  public void onReset() {
    final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
    final Task<InstanceIdResult> task = instanceId.getInstanceId();
    final Executor executor = TaskExecutors.MAIN_THREAD;
    // The same object listens for both outcomes, and both run on the main thread.
    task.addOnSuccessListener(executor, this);
    task.addOnFailureListener(executor, this);
  }

  @Override
  public void execute(final AgentRequests.AgentStartRequest request) {
    if (state != State.ACTIVE) {
      return;
    }

    Toast.makeText(context, R.string.universal_agent_registration_success, Toast.LENGTH_LONG)
            .show();
    succeed();
  }

  @Override
  public void onSuccess(Object $result) {
    final InstanceIdResult result = ($result == null) ? ((InstanceIdResult) null) : ((InstanceIdResult) $result);
    if (state != State.ACTIVE) {
      return;
    }

    LOG.info("Override default environment to [%s]", agentConfig.getEnvironment());
    // This switches the default environment, so the manager lookup just below already returns the
    // session's environment and its API.
    this.environmentStore.set(this.agentConfig.getEnvironment());

    final AuthorizationToken.AuthorizationTokenBuilder builder = new AuthorizationToken.AuthorizationTokenBuilder(context);
    builder.temporaryToken = this.agentName;
    builder.fcmToken = result.getToken();
    final AuthorizationToken token = new AuthorizationToken(builder);
    final AgentManager manager = Universal.instance.preferences;
    final Environment activeEnvironment = manager.getDefaultEnvironment();
    final ApiService api = manager.apiForEnvironment(activeEnvironment);
    // One shared holder is passed to both the identity handler and the create handler.
    final AtomicReference reference = new AtomicReference<>();
    final RegistrationForwarder forwarder = new RegistrationForwarder(manager, this);
    // compareAndSet lets exactly one caller move the flag from false to true. A second
    // registration started while one is running takes the cancel branch instead.
    if (!manager.inFlight.compareAndSet(false, true)) {
      final Logger2 log = AgentManager.LOG;
      if (log.errorEnabled) {
        Log.e(log.tag, "Registration already pending...");
      }
      final AgentRequests.AgentCancelRequest failure =
          new AgentRequests.AgentCancelRequest(new ApiCall.ApiCallback<>(null, null, null));
      // The in-flight flag is cleared before a cancel request with an all-null callback is handed
      // to the forwarder's delegate.
      forwarder.controller.inFlight.set(false);
      forwarder.delegate.cancel(failure);
    } else {
      final IdentityHandler identityHandler = new IdentityHandler(manager, forwarder, reference);
      final AgentCreateHandler createHandler = new AgentCreateHandler(manager, forwarder,
          activeEnvironment, reference, api, identityHandler);
      // The identity handler is built first because the create handler receives it and runs after
      // the create call.
      api.createAuthorizationToken(new ApiResponse<>(token, null)).enqueue(createHandler);
    }
  }

  @Override
  public void cancel(final AgentRequests.AgentCancelRequest request) {
    if (state != State.ACTIVE) {
      return;
    }

    Toast.makeText(context, R.string.universal_agent_registration_error, Toast.LENGTH_LONG).show();
    failWith();
  }

  @Override
  public void onFailure(Exception exception) {
    if (state != State.ACTIVE) {
      return;
    }

    Toast.makeText(context, R.string.universal_agent_fcm_token_error, Toast.LENGTH_LONG)
        .show();
    failWith();
  }

  @Override
  public void cancel() {
    super.cancel();
  }

  @Override
  public void start(Scenario scenario) {
    Universal.register(this);

    this.environment = this.environmentStore.get();
  }
}
