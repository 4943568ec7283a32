/*
 * Pairs each uploading service with string resources for the id and visible name of its
 * notification channel. A service calls init before it posts its first notification.
 */
package app.call.sharing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

import io.xoi.visionlive.R;

/**
 * Upload services that run in the foreground; each needs its notification channel before its first
 * notification from Android O on.
 */
public enum OfflineFeature {
    MEDIA_UPLOADER(R.string.universal_media_uploader_notification_channel_id,
            R.string.universal_media_uploader_notification_channel_name),
    OFFLINE_MEDIA_UPLOADER(R.string.universal_offline_media_uploader_notification_channel_id,
            R.string.universal_offline_media_uploader_notification_channel_name);

    public final int channelId;
    public final int channelName;

    OfflineFeature(int channelId, int channelName) {
        this.channelId = channelId;
        this.channelName = channelName;
    }

    /**
     * Creates the notification channel of the service; creating it again only updates its name.
     */
    public void init(Service service) {
        // NotificationChannel exists only from API 26 on, so the check has to come before the
        // class is used; older releases have no channels and need nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager manager = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The id is read from resources, so each service always creates the same channel; low
            // importance keeps its notifications silent.
            manager.createNotificationChannel(new NotificationChannel(service.getString(channelId),
                    service.getText(channelName), NotificationManager.IMPORTANCE_LOW));
        }
    }
}
