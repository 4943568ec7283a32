/*
 * Builds and posts the SDK's system notifications, one enum constant per kind. Each constant's
 * build starts from createBuilder, which picks the channel and priority from the urgent flag, then
 * adds its own title, text and intents. show finishes that builder and posts it through the
 * constant's Notifier under its notification id and tag(data). cancel removes it by that same id
 * and tag, so cancel needs data equal to what show was given. GUEST_READY also tells the prompt
 * opened for that guest to close.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmezo.universal.agent.UniversalAgentCallPendingActivity;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.internal.receiver.UniversalNotificationBroadcastReceiver;

import app.call.AppContext;

import lib.universal.core.ui.notification.NotificationChannels;

import io.xoi.visionlive.R;

/**
 * System notifications of the SDK. Each type has its own notification id; the data a type is
 * shown with gives the tag, so several guest-ready notifications can stand side by side.
 */
public enum UniversalNotification {

    /**
     * Not urgent, and its data is ignored, so show(context) with no data is enough.
     */
    OVERLAY_PERMISSION_REQUIRED(R.id.universal_notification_overlay_permission_id, false) {
        @Override
        public NotificationCompat.Builder build(Context context, Object data) {
            // Opens the system page where the overlay permission of this app is granted.
            Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()))
                    : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return createBuilder(context, this)
                    .setContentTitle(context.getText(R.string.universal_notification_overlay_permission_title))
                    .setContentText(context.getText(R.string.universal_notification_overlay_permission_text))
                    .setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    },

    /**
     * Test push of the backend, shown with a Ping or a Test message.
     */
    PING(R.id.universal_notification_ping_id, true) {
        @Override
        public NotificationCompat.Builder build(Context context, Object data) {
            final String title;
            final String text;
            // Any other data, null included, leaves title and text null, and the notification then
            // shows no text.
            if (data instanceof Ping) {
                title = ((Ping) data).getTitle();
                text = ((Ping) data).getText();
            } else if (data instanceof Test) {
                title = ((Test) data).getTitle();
                text = ((Test) data).getText();
            } else {
                title = null;
                text = null;
            }
            // BigTextStyle lets a long text expand instead of being cut to one line.
            return createBuilder(context, this)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }
    },

    /**
     * A guest waits for the agent: the agent accepts or declines from the notification, or from
     * the full-screen prompt it opens.
     */
    GUEST_READY(R.id.universal_notification_guest_ready_id, true) {
        @Override
        public NotificationCompat.Builder build(Context context, Object data) {
            // GUEST_READY must be given a non-null GuestReady: other data fails this cast, and
            // null fails later in tag.
            GuestReady guestReady = (GuestReady) data;
            Intent intent = new Intent(context, UniversalAgentCallPendingActivity.class);
            // The prompt activity reads this action and the GuestReady extra to know which guest
            // to ask about.
            intent.setAction("UniversalAgentCallPendingActivity.ASK");
            intent.putExtra("extra_data", guestReady);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // One prompt per waiting guest, as each has its own notification.
            PendingIntent prompt = PendingIntent.getActivity(context, tag(data).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The call category and the full-screen intent let the system open the prompt at once
            // where it allows this, instead of only listing the notification.
            return createBuilder(context, this)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setContentTitle(context.getText(R.string.universal_agent_notification_guest_ready_title))
                    .setContentText(context.getString(R.string.universal_notification_guest_ready_text, guestReady.getPincode()))
                    .setContentIntent(prompt)
                    .setFullScreenIntent(prompt, true)
                    .addAction(0, context.getText(R.string.universal_agent_notification_guest_ready_accept),
                            UniversalNotificationBroadcastReceiver.NotificationAction.GUEST_READY_ACCEPT.createPendingIntent(context, guestReady))
                    .addAction(0, context.getText(R.string.universal_agent_notification_guest_ready_deny),
                            UniversalNotificationBroadcastReceiver.NotificationAction.GUEST_READY_DENY.createPendingIntent(context, guestReady));
        }

        @Override
        public String tag(Object data) {
            GuestReady guestReady = (GuestReady) data;
            // Built from the guest's pincode and usecase id, so showing the same guest again
            // replaces its notification, while another guest gets one of its own.
            return guestReady.getPincode() + '_' + guestReady.getUsecaseId();
        }

        /**
         * The prompt opened for the same guest closes with its notification.
         */
        @Override
        public void cancel(Context context, Object data) {
            // The notification is removed first, with the same tag show used.
            super.cancel(context, data);
            // The local broadcast reaches only receivers in this app, and the GuestReady extra
            // tells an open prompt whether it belongs to this guest.
            Intent finish = new Intent(UniversalAgentCallPendingActivity.FINISH_FILTER.getAction(0));
            finish.putExtra("extra_data", (GuestReady) data);
            LocalBroadcastManager.getInstance(context).sendBroadcast(finish);
        }
    };

    /**
     * An id resource, used as the id when posting and cancelling and, for the overlay
     * notification, as the pending intent's request code.
     */
    public final int notificationId;
    /**
     * Urgent types go to the high-importance channel and may pop up over the current app.
     */
    public final boolean urgent;
    /**
     * One Notifier per constant, bound to its notification id when the constant is created.
     */
    public final Notifier notifier;

    UniversalNotification(int notificationId, boolean urgent) {
        this.notificationId = notificationId;
        this.urgent = urgent;
        this.notifier = new Notifier(notificationId);
    }

    /**
     * Returns a builder, not a Notification, so show can finish it; implementations start from
     * createBuilder to get the channel and common settings.
     */
    public abstract NotificationCompat.Builder build(Context context, Object data);

    /**
     * Notifications of one type shown with equal data share a tag, so a second show replaces the
     * first. Null, the default, keeps one notification per type.
     */
    public String tag(Object data) {
        return null;
    }

    public void show(Context context) {
        show(context, null);
    }

    public void show(Context context, Object data) {
        Notification notification = build(context, data).build();
        notifier.notify(context, tag(data), notification);
    }

    /**
     * Cancels with null data, which suits only types whose tag accepts null; GUEST_READY needs its
     * GuestReady.
     */
    public void cancel(Context context) {
        cancel(context, null);
    }

    public void cancel(Context context, Object data) {
        notifier.cancel(context, tag(data));
    }

    public static NotificationCompat.Builder createBuilder(Context context, UniversalNotification type) {
        // Creating the channel each time is what ensures it exists before the first post,
        // whichever type posts first.
        final NotificationChannels channel = type.urgent ? NotificationChannels.DEFAULT_HIGH : NotificationChannels.DEFAULT;
        // The channel must exist before the notification is posted on Android O and later.
        channel.create(context);
        return new NotificationCompat.Builder(context, context.getString(channel.idRes))
                .setSmallIcon(R.drawable.universal_ic_notification_24dp)
                .setLargeIcon(AppContext.getLargeIcon(context))
                .setPriority(type.urgent ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setLocalOnly(true);
    }

    /**
     * Posts and cancels the notifications of one id; the tag tells apart those shown for
     * different data.
     */
    public static final class Notifier {
        public final int notificationId;

        public Notifier(int notificationId) {
            this.notificationId = notificationId;
        }

        public void notify(Context context, String tag, Notification notification) {
            // The system keys a notification by tag and id together, so a null tag gives one slot
            // per id.
            NotificationManagerCompat.from(context).notify(tag, notificationId, notification);
        }

        public void cancel(Context context, String tag) {
            NotificationManagerCompat.from(context).cancel(tag, notificationId);
        }
    }
}
