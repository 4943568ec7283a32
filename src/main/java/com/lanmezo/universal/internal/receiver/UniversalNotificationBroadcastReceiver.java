/*
 * Turns taps on guest-ready notification actions into decisions passed to the app's preferences.
 * NotificationAction.createPendingIntent packs the enum name and a Parcelable payload into a
 * broadcast aimed back at this receiver. onReceive reads the name, maps it back to the enum and
 * forwards a GuestReady payload to the matching preferences handler. A deny also sets the shared
 * static RtccConnectStep.declined flag.
 */
package com.lanmezo.universal.internal.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.lanmezo.universal.fcm.messages.GuestReady;

import app.call.Universal;
import app.call.step.RtccConnectStep;

public class UniversalNotificationBroadcastReceiver extends BroadcastReceiver {

    public enum NotificationAction {
        GUEST_READY_ACCEPT,
        GUEST_READY_DENY;

        /**
         * FLAG_ONE_SHOT lets the returned PendingIntent fire only once, and FLAG_UPDATE_CURRENT
         * swaps in the new extras when one with the same request code already exists.
         */
        public PendingIntent createPendingIntent(Context context, Parcelable data) {
            Intent intent = new Intent(context, UniversalNotificationBroadcastReceiver.class);
            intent.putExtra(EXTRA_ACTION, name());
            intent.putExtra(EXTRA_DATA, data);
            // The request code is derived from the action name so each action keeps its own PendingIntent
            return PendingIntent.getBroadcast(context, name().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private static final String EXTRA_ACTION = "extra_action";
    private static final String EXTRA_DATA = "extra_data";

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionString = intent.getStringExtra(EXTRA_ACTION);
        if (actionString == null) return;
        final NotificationAction action;
        try {
            // valueOf matches names exactly, so a name that is not in the enum is logged and the
            // broadcast is ignored.
            action = NotificationAction.valueOf(actionString);
        } catch (IllegalArgumentException e) {
            Universal.LOG.error("Unknown action: " + actionString);
            return;
        }
        final Parcelable data = intent.getParcelableExtra(EXTRA_DATA);
        switch (action) {
            case GUEST_READY_ACCEPT:
                // instanceof is false for null, so a missing payload or a payload of another type
                // does nothing.
                if (data instanceof GuestReady) {
                    Universal.instance.preferences.onGuestReadyAccepted((GuestReady) data);
                }
                break;
            case GUEST_READY_DENY:
                if (data instanceof GuestReady) {
                    // Set before onGuestReadyDenied so the connect step already sees the decline
                    // during the handler call.
                    RtccConnectStep.declined = true;
                    Universal.instance.preferences.onGuestReadyDenied((GuestReady) data);
                }
                break;
        }
    }
}
