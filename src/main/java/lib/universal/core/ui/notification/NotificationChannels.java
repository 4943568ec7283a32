/*
 * Defines the app's two notification channels, default and high importance, each with an id and a
 * name from string resources and a fixed importance. Callers call create on a channel before
 * posting to it; below Android O there are no channels, so create does nothing there.
 */
package lib.universal.core.ui.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import io.xoi.visionlive.R;

/**
 * Notification channels of the app; each is created on first use from Android O on.
 */
public enum NotificationChannels {
    DEFAULT(R.string.universal_notification_channel_id,
            R.string.universal_notification_channel_name,
            NotificationManager.IMPORTANCE_DEFAULT),
    DEFAULT_HIGH(R.string.universal_default_high_notification_channel_id,
            R.string.universal_default_high_notification_channel_name,
            NotificationManager.IMPORTANCE_HIGH);

    public final int idRes;
    public final int nameRes;
    public final int importance;

    NotificationChannels(int idRes, int nameRes, int importance) {
        this.idRes = idRes;
        this.nameRes = nameRes;
        this.importance = importance;
    }

    /**
     * Creating an existing channel again only updates its name, so this can run before every post.
     */
    public void create(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The id is read as a plain string and the name as text, so a styled name resource is
            // passed through; a missing notification service just skips creation.
            manager.createNotificationChannel(new NotificationChannel(context.getString(idRes), context.getText(nameRes), importance));
        }
    }
}
