/*
 * Keeps a foreground service with an ongoing, minimum-priority notification. The notification
 * shows a chronometer and a screenshot icon, and tapping it opens DeveloperOptionsActivity. Its
 * report action asks DebugIntentService to dump and send. Its stop action sends ACTION_STOP back
 * to this service. onStartCommand handles that action by switching off the permanentNotification
 * toggle and removing the foreground notification. The notification is built once in onCreate, so
 * it shows the screenshot taken when the service was created.
 */
package com.lanmezo.extras.debug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.diagnostics.MediaStatsDumper;

import io.xoi.visionlive.R;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class PermanentNotificationService extends Service {

    /**
     * This action is used only between the stop button's PendingIntent and onStartCommand.
     */
    private static final String ACTION_STOP = "PermanentNotificationService.STOP";

    public static final int SERVICE_FLAGS;

    /**
     * The same resource id that onCreate passes to startForeground.
     */
    public static final int NOTIFICATION_ID = R.id.universal_extras_debug_service_notification_id;

    static {
        SERVICE_FLAGS = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Channels are required from API 26. Badges are turned off so the ongoing notification
        // does not mark the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.universal_extras_debug_service_notification_channel_id),
                    getText(R.string.universal_extras_debug_service_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        Intent actionIntent;

        actionIntent = new Intent(this, PermanentNotificationService.class);
        actionIntent.setAction(ACTION_STOP);
        // FLAG_CANCEL_CURRENT cancels any earlier stop PendingIntent, so each new service instance
        // gets a fresh one.
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this, getString(R.string.universal_extras_debug_service_notification_channel_id));
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setOngoing(true);
        // The chronometer counts up from the notification's timestamp, which shows how long the
        // service has been running.
        builder.setUsesChronometer(true);
        builder.setAutoCancel(false);
        builder.setColor(ContextCompat.getColor(this, R.color.universal_colorNotification));
        builder.setContentTitle(getText(R.string.universal_extras_debug_notification_watchdog_title));
        builder.setContentText(getText(R.string.universal_extras_debug_notification_watchdog_text));
        builder.setLargeIcon(MediaStatsDumper.captureScreenshot(this));
        builder.setSmallIcon(R.drawable.universal_extras_debug_ic_adb_24dp);

        int flags = DeveloperOptionsActivity.NONE;
        Intent developerOptionsIntent = new Intent(this, DeveloperOptionsActivity.class);
        developerOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, developerOptionsIntent, 0));

        CharSequence reportText = getText(R.string.universal_extras_debug_notification_watchdog_report);
        String tag = DebugIntentService.TAG;
        Intent reportIntent = new Intent(this, DebugIntentService.class);
        reportIntent.setAction(DebugIntentService.ACTION_DUMP_AND_SEND);
        builder.addAction(R.drawable.universal_extras_debug_ic_inbox_24dp, reportText, PendingIntent.getService(this, 0, reportIntent, 0));
        builder.addAction(R.drawable.universal_extras_debug_ic_clear_24dp, getText(R.string.universal_extras_debug_notification_watchdog_stop), servicePendingIntent);
        builder.setLocalOnly(true);

        // The service goes into the foreground as soon as it is created, with the notification
        // built above.
        startForeground(
                R.id.universal_extras_debug_service_notification_id,
                builder.build()
        );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, so it is checked before the
        // action is compared.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // The toggle is cleared first so the stored setting matches the removed notification.
            // stopForeground(true) also removes the notification.
            Debug.instance(this).permanentNotification().set(false);
            stopForeground(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
