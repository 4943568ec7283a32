/*
 * Turns a content provider into an early startup hook for debug tooling: it serves no data, but
 * its onCreate runs when the app process starts, before Application.onCreate. There it initializes
 * Universal, registers itself with Universal and registers for activity lifecycle callbacks. After
 * that it logs each activity transition and each memory signal, and it handles two @Subscribe
 * events. A call report starts a background media-stats dump, and an FCM message posts a local
 * notification that opens FcmMessageActivity. Each handler checks its own Debug toggle on every
 * event. onFcmRemoteMessage reads the debug field that onCreate assigns.
 */
package com.lanmezo.extras.debug;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.event.CallReportEvent;

import app.diagnostics.MediaStatsDumper;
import app.support.SpannableBuilder;
import app.call.Universal;
import app.eventbus.Subscribe;
import app.util.Logger2;

import io.xoi.visionlive.R;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DebugProvider extends FileProvider implements Application.ActivityLifecycleCallbacks {

    public static final int PROVIDER_FLAGS;

    static {
        PROVIDER_FLAGS = 0;
    }

    /**
     * The provider's context is turned into the application context, which the cast in onCreate
     * expects to be the Application.
     */
    public final Context getAppContext() {
        return getContext().getApplicationContext();
    }

    /**
     * Builds a line such as "onActivityResumed(MainActivity@1a2b3c)", where the hex part is the
     * hash code that tells apart two instances of the same activity class.
     */
    public final void logActivityEvent(Activity activity, String suffix) {
        Debug.logger().info(String.format("onActivity%s(%s@%s)", suffix, activity.getLocalClassName(), Integer.toHexString(activity.hashCode())));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        logActivityEvent(activity, "Created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        logActivityEvent(activity, "Started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        logActivityEvent(activity, "Resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        logActivityEvent(activity, "Paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        logActivityEvent(activity, "Stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        logActivityEvent(activity, "SaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        logActivityEvent(activity, "Destroyed");
    }

    /**
     * The query, write and type methods return null or 0, so this provider answers no queries or
     * writes. File opening and path handling are inherited from FileProvider unchanged.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    public Debug debug;

    @Override
    public boolean onCreate() {
        // The application context is cast to Application because registering lifecycle callbacks
        // needs an Application.
        Application application = (Application) getAppContext();
        // init receives the application before this object is registered with Universal.
        Universal.init(application);
        Universal.register(this);

        debug = Debug.instance(getAppContext());
        // From here on, every activity in the process reports its transitions through
        // logActivityEvent.
        application.registerActivityLifecycleCallbacks(this);

        return super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger2 logger = Debug.logger();
        // Writes directly to android.util.Log at warning level under the logger's tag, and only
        // when the logger is enabled.
        if (logger.enabled) {
            Log.w(logger.tag, "onLowMemory()");
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        String levelName;
        // Maps the platform trim constants to their names. Any other level is logged as its
        // number, so level 7 logs "onTrimMemory(7)".
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                levelName = "TRIM_MEMORY_COMPLETE";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                levelName = "TRIM_MEMORY_BACKGROUND";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                levelName = "TRIM_MEMORY_MODERATE";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                levelName = "TRIM_MEMORY_RUNNING_LOW";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                levelName = "TRIM_MEMORY_RUNNING_MODERATE";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                levelName = "TRIM_MEMORY_RUNNING_CRITICAL";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                levelName = "TRIM_MEMORY_UI_HIDDEN";
                break;
            default:
                levelName = String.valueOf(level);
        }
        // Locale.US keeps the format independent of the device locale.
        Debug.logger().info(String.format(Locale.US, "onTrimMemory(%s)", levelName));
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onCallReportEvent(CallReportEvent event) {
        // Reads the toggle on every event. A null value counts as disabled because only
        // Boolean.TRUE passes.
        boolean enabled = Boolean.TRUE.equals(Debug.instance(getAppContext()).mediaStats().get());
        if (!enabled) return;
        // The dump runs on AsyncTask's shared serial executor, so the thread that delivered the
        // event is not blocked.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                DebugProvider provider = DebugProvider.this;
                int flags = DebugProvider.PROVIDER_FLAGS;
                MediaStatsDumper.dumpMediaStats(provider.getAppContext());
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onFcmRemoteMessage(RemoteMessage message) {
        // As with mediaStats, a null toggle value means no notification is posted.
        boolean enabled = Boolean.TRUE.equals(debug.fcmMessages().get());
        if (!enabled) return;

        Context context = getAppContext();
        int flags = FcmMessageActivity.FCM_FLAGS;
        // Notification channels exist only on API 26 and later. Creating a channel whose id
        // already exists does not reset the settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.universal_extras_debug_default_notification_channel_id),
                    context.getText(R.string.universal_extras_debug_default_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.enableVibration(true);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        SpannableBuilder builder = new SpannableBuilder();
        Map<String, String> map = message.getData();
        // The first flag puts newlines only between entries. For data {a=1, b=2} the text becomes
        // "a:\n1\nb:\n2", with "a:\n" and "b:\n" in bold. Entries follow the map's iteration
        // order.
        boolean first = true;
        for (String key : map.keySet()) {
            String value = map.get(key);
            if (first) {
                first = false;
            } else {
                builder.text.append('\n');
            }
            builder.openSpan(new StyleSpan(Typeface.BOLD));
            builder.append(key);
            builder.append(":\n");
            builder.closeSpan();
            builder.append(value);
        }
        // The same styled text serves as the collapsed content text and as the expanded
        // BigTextStyle text.
        CharSequence messageContent = builder.build();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.universal_extras_debug_default_notification_channel_id));
        notificationBuilder.setLargeIcon(MediaStatsDumper.captureScreenshot(context));
        notificationBuilder.setSmallIcon(R.drawable.universal_extras_debug_ic_cloud_download_24dp);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.universal_colorNotification));
        notificationBuilder.setContentTitle(context.getText(R.string.universal_extras_debug_notification_fcm_title));
        notificationBuilder.setContentText(messageContent);
        notificationBuilder.setAutoCancel(true);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(messageContent);
        notificationBuilder.setStyle(style);

        Intent intent = new Intent(context, FcmMessageActivity.class);
        // Intent.filterEquals ignores extras but compares data, so putting the message id in the
        // URI gives each message its own PendingIntent. Every message without an id shares one
        // URI.
        intent.setData(Uri.fromParts("fcm", "view", message.getMessageId()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // RemoteMessage is Parcelable. FcmMessageActivity reads it back under this same
        // "extra.message" key.
        intent.putExtra("extra.message", message);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notificationBuilder.setContentIntent(pendingIntent);

        // Local-only keeps the notification on this device and off bridged devices such as
        // wearables.
        notificationBuilder.setLocalOnly(true);
        notificationBuilder.setCategory(Notification.CATEGORY_MESSAGE);
        notificationBuilder.setPriority(Notification.PRIORITY_LOW);

        Notification notification = notificationBuilder.build();

        // The message id is the notification tag and the id is fixed. A repeated message id
        // replaces its earlier notification, and a missing id gets a random UUID, so such a
        // message always posts a new one.
        String messageId = message.getMessageId();
        if (messageId == null) {
            messageId = UUID.randomUUID().toString();
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(messageId, R.id.universal_extras_debug_fcm_notification_id, notification);
    }
}
