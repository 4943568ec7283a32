/*
 * Shows the call overlay when the user leaves a call screen during an active call, and hides it
 * when such a screen starts again. As an activity lifecycle callback, it adds each started
 * overlay-target activity to a shared set and removes any activity from that set when it stops. On
 * stop, it shows the overlay only if all of these hold: the activity is really going to the
 * background, the screen is on, the scenario is active, the SDK is connected or has lost the
 * network, a call is active, and no other target activity is still started.
 */
package app.call.sharing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import app.call.Universal;

import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.scenario.Scenario;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public class CallOverlayController implements Application.ActivityLifecycleCallbacks {

  /**
   * Only started overlay-target activities are added, so an empty set means none of them is
   * visible.
   */
  public final Set<Activity> activeActivities = Collections.synchronizedSet(new HashSet<Activity>());

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    if (isOverlayTarget(activity)) {
      activeActivities.add(activity);

      CallOverlay.hide(activity);
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
    activeActivities.remove(activity);
    // A rotation or a finishing activity is not a move to the background, so neither shows the
    // overlay.
    if (!activity.isChangingConfigurations() && !activity.isFinishing() && isScreenOn(activity)
            && Universal.instance.scenarioManager.getStatus() == Scenario.State.ACTIVE) {
      Rtcc rtcc = Rtcc.instance();
      Call c = rtcc.call().call;
      Call.CallStatus s = c != null ? c.status : null;
      Rtcc.Status g = rtcc.status();
      if ((g == Rtcc.Status.CONNECTED || g == Rtcc.Status.NETWORK_LOST) && s == Call.CallStatus.ACTIVE
              && isOverlayTarget(activity)) {
        if (!CallOverlayController.this.activeActivities.isEmpty()) {
          boolean screencast = false;
          for (Activity a : CallOverlayController.this.activeActivities) {
            if (isOverlayTarget(a)) {
              screencast = true;
              break;
            }
          }
          if (screencast) {
            return;
          }
        }

        CallOverlay.show(activity);
      }
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  /**
   * True for the call screen itself or for any instance of the activity class registered with the
   * overlay; with no class registered, only CallActivity counts.
   */
  public final boolean isOverlayTarget(Activity activity) {
    if (activity instanceof CallActivity) {
      return true;
    } else {
      Class activityClass = Universal.instance.callOverlay.getActivityClass();
      return (activityClass != null && activityClass.isInstance(activity));
    }
  }

  private boolean isScreenOn(Context context) {
    PowerManager p = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      // isInteractive exists from API 20 (KITKAT_WATCH); older devices use isScreenOn.
      return p.isInteractive();
    } else {
      return p.isScreenOn();
    }
  }
}
