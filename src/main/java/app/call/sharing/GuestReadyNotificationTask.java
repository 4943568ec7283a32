package app.call.sharing;

import android.content.Context;

import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.ui.UniversalNotification;

import app.call.Universal;
import app.call.step.RtccConnectStep;

public class GuestReadyNotificationTask implements Runnable {
    public final UniversalNotification.Notifier notification; // final
    public final Context context; // final
    public final String notificationTag; // final
    public final GuestReady guestReady; // final

    public GuestReadyNotificationTask(UniversalNotification.Notifier notification, Context context, String notificationTag, GuestReady guestReady) {
        this.notification = notification;
        this.context = context;
        this.notificationTag = notificationTag;
        this.guestReady = guestReady;
    }

    @Override
    public void run() {
        // Dismisses the notification before handing the guest over.
        notification.cancel(
                context,
                notificationTag
        );
        // Set before the handler runs, so it already sees the flag.
        RtccConnectStep.declined = true;
        Universal.instance.preferences.onGuestReadyDenied(guestReady);
    }
}
