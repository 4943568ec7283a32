/*
 * Tracks one remote location request during a call. startRequest opens it and arms a one-minute
 * timeout, stopRequest closes it, and each transition posts an Event on the SDK bus. Incoming
 * location actions pass through onActionReceived, which parses fixes with parseLocation, keeps and
 * posts the latest, or stops the request on a denial. The request methods are synchronized, and
 * the timeout Handler calls stopRequest, so the flag and the pending timeout message change
 * together.
 */
package com.lanmezo.universal.internal.model;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.text.ParseException;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import app.remote.session.GpsFix;

import net.midanex.sdk.Rtcc;

public class GpsRequest {
    /**
     * The data-channel actions of the location exchange; onActionReceived handles LOCATION and the
     * two denials separately.
     */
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
     * Starts true and becomes false only when the timeout fires; stopRequest alone leaves it
     * unchanged.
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
        if (!requested) {
            requested = true;
            // Message 1 is the timeout. stopRequest removes it by the same code, so a stopped
            // request never times out later.
            handler.sendMessageDelayed(handler.obtainMessage(1), TimeUnit.MINUTES.toMillis(1L));
            Rtcc.instance().bus().post(new Event());
        }
    }

    public synchronized void stopRequest() {
        if (requested) {
            requested = false;
            handler.removeMessages(1);
            Rtcc.instance().bus().post(new Event());
        }
    }

    /**
     * Follows the answers of the other party: each fix is kept and posted, a denial ends the
     * request, and the other steps only post an Event so listeners refresh.
     */
    public synchronized void onActionReceived(DataChannelAction action, String data) {
        switch (action) {
            case LOCATION:
                Location fix = parseLocation(data);
                if (fix != null) {
                    location = fix;
                    Rtcc.instance().bus().post(new Event(fix));
                }
                break;
            case LOCATION_POPUP_DENY:
            case LOCATION_SERVICES_DENY:
                stopRequest();
                break;
            default:
                Rtcc.instance().bus().post(new Event());
                break;
        }
    }

    /**
     * Reads "latitude:longitude|time|accuracy" as sent with DataChannelAction.LOCATION; returns
     * null when the text does not have that form.
     */
    public static Location parseLocation(String data) {
        if (data == null) {
            return null;
        }
        // split always returns at least one element, so parts[0] exists even without a '|'. For
        // example, "48.85:2.35|ts|20" gives latitude 48.85, longitude 2.35 and accuracy 20.
        String[] parts = data.split("\\|");
        String[] coordinates = parts[0].split(":");
        if (parts.length < 3 || coordinates.length < 2) {
            return null;
        }
        try {
            Location location = new Location("remote");
            location.setLatitude(Double.parseDouble(coordinates[0]));
            location.setLongitude(Double.parseDouble(coordinates[1]));
            // Locks the shared format so that concurrent parsers do not use it at the same time.
            synchronized (GpsFix.timestampFormat) {
                location.setTime(GpsFix.timestampFormat.parse(parts[1]).getTime());
            }
            // Accuracy must be a whole number; "20.5" throws NumberFormatException and the method
            // returns null.
            location.setAccuracy(Integer.parseInt(parts[2]));
            return location;
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
    }

    /**
     * Bus message: with a location it carries a new fix, and without one it only signals that the
     * request state changed.
     */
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
