package com.lanmezo.universal.internal.model;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Rtcc;

/**
 * Tracks one location request at a time with a one-minute timeout; each start or stop posts an
 * Event on the SDK bus.
 */
public class GpsRequest {
    public final static EnumSet<DataChannelAction> LOCATION_ACTIONS = EnumSet.of(
            DataChannelAction.LOCATION,
            DataChannelAction.LOCATION_POPUP_ACCEPT,
            DataChannelAction.LOCATION_SERVICES_ENTER,
            DataChannelAction.LOCATION_SERVICES_ACCEPT,
            DataChannelAction.LOCATION_POPUP_DENY,
            DataChannelAction.LOCATION_SERVICES_DENY
    );

    public boolean requested = false;

    /**
     * Stays true until the timeout fires, which sets it false before stopping the request.
     */
    public boolean locationPending = true;
    public Location location;

    // Ends the request when the timeout message fires
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            locationPending = false;
            stopRequest();
        }
    };

    public synchronized void startRequest() {
        // A second start while one is running neither restarts the timeout nor posts another
        // Event.
        if (!requested) {
            requested = true;
            // Message 1 is the timeout; stopRequest removes it so an early stop does not fire a
            // stale timeout.
            handler.sendMessageDelayed(handler.obtainMessage(1), TimeUnit.MINUTES.toMillis(1L));
            Rtcc.instance().bus().post(new Event());
        }
    }

    public synchronized void stopRequest() {
        // Only a running request is stopped, so the timeout calling this after a manual stop posts
        // nothing.
        if (requested) {
            requested = false;
            handler.removeMessages(1);
            Rtcc.instance().bus().post(new Event());
        }
    }

    public static class Event {
        public final Location location;

        public Event(Location location) {
            this.location = location;
        }

        public Event() {
            this.location = null;
        }
    }
}
