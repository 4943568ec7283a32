/*
 * Builds and refreshes the foreground notification for a scenario service, switching its icons,
 * texts, tap target and single action between a connecting state and an active call. The
 * constructor prepares one reusable builder and one action. updateNotification rewrites them from
 * the current step and the call status, then posts the result through startForeground. While
 * traffic display is enabled and a call exists, a five-second timer kept in TimerHolder reposts
 * the notification through NotificationUpdateTask. release, or a later update without those
 * conditions, cancels that timer.
 */
package app.scenario;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.call.Universal;
import app.call.step.CallStep;
import app.util.AppInfo;

import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import io.xoi.visionlive.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public class NotificationController {

    public final NotificationCompat.Builder builder;
    public final NotificationCompat.Action abortAction;

    public PendingIntent hangupIntent;
    public PendingIntent abortIntent;

    public Bitmap largeIcon;

    /**
     * Owns the refresh timer and its task, and is shared with each NotificationUpdateTask so the
     * task can cancel its own timer.
     */
    public final TimerHolder timers = new TimerHolder();

    public NotificationController(ScenarioService service) {
        // With a null step the call check is false, so the action starts in its abort form with
        // the clear icon.
        final Step activeStep = null;

        final int drawId = isCallActive(activeStep) ? R.drawable.universal_ic_call_end_red_24dp : R.drawable.universal_ic_clear_24dp;
        final CharSequence actionText = getActionText(service, activeStep);
        final Intent stopIntent = new Intent(service, ScenarioService.class);
        stopIntent.setAction("ScenarioService.STOP");
        // Tapping the action delivers the STOP action to ScenarioService.
        final PendingIntent abortIntent = PendingIntent.getService(service, 0, stopIntent, 0);

        abortAction = new NotificationCompat.Action(drawId, actionText, abortIntent);
        String id = service.getString(R.string.universal_service_notification_channel_id);
        // The notification is ongoing, high priority and in the call category. It alerts only
        // once, so later reposts from the timer update it silently.
        builder = new NotificationCompat.Builder(service, id)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setColor(ContextCompat.getColor(service, R.color.universal_colorNotification))
            .setUsesChronometer(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .addAction(abortAction)
            .setLocalOnly(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH);

    }

    /**
     * Returns the hangup text while a call step is active and the abort text otherwise; the same
     * test picks the action icon.
     */
    public static CharSequence getActionText(Context context, Step activeStep) {
        return isCallActive(activeStep)
            ? context.getText(R.string.universal_notification_action_hangup)
            : context.getText(R.string.universal_notification_action_abort);
    }

    /**
     * Keeps the timer and task as a pair. Both are null when no refresh is scheduled, and
     * updateNotification checks this so it does not start a second timer.
     */
    public static class TimerHolder {
        public Timer timer;
        public TimerTask task;

        /**
         * Cancelling the task stops its future runs, and cancelling and purging the timer ends its
         * thread and drops queued tasks. When nothing is set, a call does nothing.
         */
        public final void cancelTimers() {
            if (task != null) {
                task.cancel();
                task = null;
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Returns null unless the traffic setting is true and the call status is ACTIVE. A missing
     * traffic snapshot is replaced by one built from the call's baseline.
     */
    public static CharSequence getTrafficText() {
        if (Boolean.TRUE.equals(Universal.instance.settings.networkTraffic().get())) {
            final Call call = Rtcc.instance().call().call;
            if (call != null && call.status == Call.CallStatus.ACTIVE) {
                Call.Traffic traffic = call.traffic;
                if (traffic == null) {
                    traffic = new Call.Traffic(call.baselineTraffic);
                }
                // Received bytes are formatted first and sent bytes second.
                return String.format(
                    "\u2B07%s  \u2B06%s",
                    ((Call.Traffic) null).formatBytes(traffic.rxBytes),
                    ((Call.Traffic) null).formatBytes(traffic.txBytes));
            }
        }
        return null;
    }


    /**
     * A null step or any non-CallStep yields false; a CallStep also needs the SDK to report a
     * current call.
     */
    public static boolean isCallActive(Step activeStep) {
        return activeStep instanceof CallStep && Rtcc.instance().call().call != null;
    }

    /**
     * Stops the traffic refresh and takes the service out of the foreground.
     */
    public void release(ScenarioService service) {
        timers.cancelTimers();
        // Passing true also removes the notification.
        service.stopForeground(true);
    }

    public void updateNotification(ScenarioService service) {

        // The step is read again on every update, so a timer-driven repost shows step changes.
        final Step activeStep = Universal.instance.scenarioManager.getCurrentStep();

        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(isCallActive(activeStep) ? R.drawable.universal_ic_voice_chat_24dp : R.drawable.universal_ic_wifi_tethering_24dp);

        builder.setContentTitle(isCallActive(activeStep) ? service.getText(R.string.universal_notification_title_active) : service.getText(R.string.universal_notification_title_connecting));
        builder.setContentText(isCallActive(activeStep) ? service.getText(R.string.universal_notification_text_active) : null);
        // Traffic text goes into either content info or subtext, depending on useSubText, and
        // never into both.
        builder.setContentInfo(AppInfo.useSubText() ? null : getTrafficText());
        builder.setSubText(AppInfo.useSubText() ? getTrafficText() : null);

        builder.setContentIntent(isCallActive(activeStep) ? hangupIntent : abortIntent);

        // While connecting, max 0 with indeterminate true shows a spinner. Once a call is active,
        // indeterminate is false and max 0 hides the bar.
        final int maxProgress = 0;
        final int curProgress = 0;
        builder.setProgress(maxProgress, curProgress, !isCallActive(activeStep));

        final NotificationCompat.Action abortAction = this.abortAction;
        // mActions is the builder's live list. Clearing it removes the action from later builds,
        // and a non-empty list means the shared action is already attached.
        final ArrayList<NotificationCompat.Action> actions = builder.mActions;
        if (Rtcc.instance().status() == Rtcc.Status.DISCONNECTING) {
            actions.clear();
        } else {
            abortAction.title = getActionText(service, activeStep);
            abortAction.icon = isCallActive(activeStep) ? R.drawable.universal_ic_call_end_red_24dp : R.drawable.universal_ic_clear_24dp;
            // The shared action is changed in place, so it is added again only after a disconnect
            // has cleared the list.
            if (actions.isEmpty()) {
                builder.addAction(abortAction);
            }
        }


        // Id 1 is used on every post, so each post replaces the previous notification.
        service.startForeground(1, this.builder.build());

        final TimerHolder timers = this.timers;

        // While traffic display is on during a call, refresh the notification every five seconds.
        if (Boolean.TRUE.equals(Universal.instance.settings.networkTraffic().get()) && Rtcc.instance().call().call != null) {
            // If a refresh is already scheduled, this call only reposts and leaves the existing
            // timer running.
            if (timers.timer != null || timers.task != null) {
                return;
            }
            // The task holds the service weakly, so the timer thread does not keep a destroyed
            // service reachable.
            final WeakReference<ScenarioService> serviceRef = new WeakReference<>(service);
            timers.task = new NotificationUpdateTask(timers, serviceRef);
            // The first run comes after 5000 ms and later runs every 5000 ms at a fixed rate.
            long timeout = TimeUnit.SECONDS.toMillis(5);
            timers.timer = new Timer("UniversalNotificationTimer");
            timers.timer.scheduleAtFixedRate(timers.task, timeout, timeout);
        } else {
            // Turning the setting off, or losing the call, stops the refresh on the next update.
            timers.cancelTimers();
        }
    }
}
