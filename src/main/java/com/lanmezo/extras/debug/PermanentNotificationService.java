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

import j.i.b.l_2;
import j.i.c.a;

public class PermanentNotificationService extends Service {

    private static final String ACTION_STOP = "PermanentNotificationService.STOP";

    public static final int SERVICE_FLAGS;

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
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        l_2 builder;
        builder = new l_2(this, getString(R.string.universal_extras_debug_service_notification_channel_id));
        builder.t = Notification.CATEGORY_SERVICE;
        builder.k = Notification.PRIORITY_MIN;
        builder.h(Notification.FLAG_ONGOING_EVENT, true);
        builder.m = true;
        builder.h(Notification.FLAG_AUTO_CANCEL, false);
        builder.v = a.b(this, R.color.universal_colorNotification);
        builder.f(getText(R.string.universal_extras_debug_notification_watchdog_title));
        builder.e(getText(R.string.universal_extras_debug_notification_watchdog_text));
        builder.i(MediaStatsDumper.captureScreenshot(this));
        builder.z.icon = R.drawable.universal_extras_debug_ic_adb_24dp;

        int flags = DeveloperOptionsActivity.NONE;
        Intent developerOptionsIntent = new Intent(this, DeveloperOptionsActivity.class);
        developerOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.g = PendingIntent.getActivity(this, 0, developerOptionsIntent, 0);

        CharSequence reportText = getText(R.string.universal_extras_debug_notification_watchdog_report);
        String tag = DebugIntentService.TAG;
        Intent reportIntent = new Intent(this, DebugIntentService.class);
        reportIntent.setAction(DebugIntentService.ACTION_DUMP_AND_SEND);
        builder.a(R.drawable.universal_extras_debug_ic_inbox_24dp, reportText, PendingIntent.getService(this, 0, reportIntent, 0));
        builder.a(R.drawable.universal_extras_debug_ic_clear_24dp, getText(R.string.universal_extras_debug_notification_watchdog_stop), servicePendingIntent);
        builder.s = true;

        startForeground(
                R.id.universal_extras_debug_service_notification_id,
                builder.c()
        );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            Debug.instance(this).permanentNotification().set(false);
            stopForeground(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
