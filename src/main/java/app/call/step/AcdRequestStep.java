/*
 * Runs an agent request against the SDK's ACD queue. begin() first sets presence through the base
 * class. Then, when the RTCC link is connected and the user is registered, it cancels the tracker,
 * installs a fresh pending request and calls the native ACD request; any failure is reported and
 * the step cancels itself. Registration and RTCC status events either start the request at once or
 * mark it pending, depending on the switch maps. Queue and ready events only refresh state.
 */
package app.call.step;

import android.util.Log;

import app.call.ErrorReporter;
import app.session.state.UsecaseBuilder;
import com.lanmezo.universal.scenario.Scenario;

import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;

import app.call2.RequestTracker;
import app.call2.User;
import app.eventbus.Subscribe;
import app.util.Logger2;
import app.util.Preconditions;

/**
 * Requests an agent from the RTCC ACD queue.
 */
public class AcdRequestStep extends BaseRtccStep {
  /**
   * Both values are handed unchanged to the native ACD request. Note that the constructor takes
   * mask before value.
   */
  public final long value;
  public final long mask;

  /**
   * Set by a status event whose ordinal maps to case 2. It is read and cleared by startIfReady(),
   * so a case-1 event only starts the request after a case-2 event has come first.
   */
  public boolean pendingStart;

  public AcdRequestStep(UsecaseBuilder session, long mask, long value) {
    super(session);
    this.mask = mask;
    this.value = value;
  }

  @Override
  public void begin() {
    super.begin();

    final RequestTracker acd = rtcc.acd();
    final long mask = this.mask;
    final long value = this.value;
    final Logger2 log = RequestTracker.log;
    boolean requested = false;
    log.debug("request(mask=%d, value=%d)", mask, value);
    if (Preconditions.checkRtccStatus(log, acd.rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.checkUserStatus(log, acd.rtcc.user(), User.RegistrationState.REGISTERED)) {
      // The tracker is cancelled before pending is replaced, so the new Request becomes the only
      // pending one.
      acd.cancel();
      acd.pending = new RequestTracker.Request();
      // requested stays false when either precondition fails, so a disconnected or unregistered
      // state also ends in the error report and cancel below.
      requested = Jni.nAcdRequest(mask, value);
    }

    if (!requested) {
      ErrorReporter.report("AcdRtccCallStep request error: mask:" + this.mask + " value:" + this.value);
      // This calls the override below, which skips the native cancel while the preconditions fail
      // and still reaches super.cancel().
      cancel();
    }
  }

  public final void startIfReady() {
    final User user = rtcc.user();
    if (pendingStart && rtcc.status() == Rtcc.Status.CONNECTED &&
        user != null && user.registrationState ==
        User.RegistrationState.REGISTERED) {

      // begin() can itself call cancel(). pendingStart is cleared only after begin() returns.
      begin();

      pendingStart = false;
    }
  }

  @Override
  public void cancel() {
    final RequestTracker acd = rtcc.acd();
    final Logger2 log = RequestTracker.log;
    if (log.debugEnabled) {
      Log.d(log.tag, "cancel()");
    }
    if (Preconditions.checkRtccStatus(log, acd.rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.checkUserStatus(log, acd.rtcc.user(), User.RegistrationState.REGISTERED)) {
      final RequestTracker.Request pending = acd.pending;
      if (pending != null) {
        // The tracker's pending request is flagged before the native cancel is issued.
        pending.cancelled = true;
      }
      Jni.nAcdCancel();
    }
    super.cancel();
  }

  @Override
  public void start(Scenario scenario) {
    super.start(scenario);
  }

  @Subscribe
  public final void onAcdQueueEvent(final AcdQueueEvent event) {
    Log.d("AcdRtccCallStep", "onAcdQueueEvent() called with: " + "event = [" + event + "]");
    refreshState();
  }

  @Subscribe
  public final void onAcdReadyEvent(final AcdReadyEvent event) {
    Log.d("AcdRtccCallStep", "onAcdReadyEvent() called with: " + "event = [" + event + "]");
    refreshState();
  }

  @Override
  @Subscribe
  public void onRegistrationEvent(RegistrationEvent event) {
    super.onRegistrationEvent(event);

    // Skip if a call already exists.
    if (rtcc.call().call != null) {
      return;
    }

    // Ordinal 0 maps to case 1 and ordinal 1 maps to case 2. Any other ordinal falls to default
    // and does nothing.
    switch (AcdRequestStepSwitchMaps.REGISTRATION_STATE[event.status.ordinal()]) {
    case 1:
      startIfReady();
      break;
    case 2:
      pendingStart = true;
      break;
    default:
      break;
    }
  }

  @Override
  @Subscribe
  public void onRtccStatus(Rtcc.Status status) {
    super.onRtccStatus(status);

    // Skip if a call already exists.
    if (rtcc.call().call != null) {
      return;
    }

    // Only ordinals 2 and 3 are mapped, to cases 1 and 2. Ordinals 0, 1 and 4 do nothing.
    switch (AcdRequestStepSwitchMaps.RTCC_STATUS[status.ordinal()]) {
    case 1:
      startIfReady();
      break;
    case 2:
      pendingStart = true;
      break;
    default:
      break;
    }
  }
}
