/*
 * A one-shot event-bus listener tied to one call, which the caller must register on the Rtcc bus.
 * When a screenshare event arrives, it unregisters itself. If the event belongs to the tracked
 * call, that call is still active and neither screenshare nor video is sending, it restarts video.
 * It also removes itself when any call status event reports ENDED.
 */
package app.call.usb;

import android.util.Log;

import app.call.Universal;

import java.lang.ref.WeakReference;

import app.eventbus.Subscribe;

import app.call2.VideoModule;
import app.util.Logger2;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.StatusEvent;

public class ScreenshareRestartHandler {
    /**
     * A weak reference lets the call be collected while the handler is still registered. Once it
     * is collected, get() returns null and the identity check below never matches.
     */
    public final WeakReference<Call> callRef;

    public ScreenshareRestartHandler(Call call) {
        callRef = new WeakReference<>(call);
    }

    @SuppressWarnings ("unused")
    @Subscribe
    public void onCallStatusEvent(final StatusEvent event) {
        if (event.status == Call.CallStatus.ENDED) {
            Rtcc.instance().bus().unregister(this);
        }
    }

    @SuppressWarnings ("unused")
    @Subscribe
    public void onScreenshareEvent(final ScreenshareEvent event_) {
        // It unregisters before any check, so the first screenshare event ends the handler's life,
        // even one from another call or one that leads to no restart.
        Rtcc.instance().bus().unregister(this);

        final Call call = event_.call;
        final VideoModule video = call.videoModule;
        if (call == callRef.get()) {
            // A restart needs all three conditions: an active call, the event reporting that
            // sharing is not being sent, and the video module not already sending.
            if (call.status == Call.CallStatus.ACTIVE && !event_.sending && !video.isSending()) {
                final Logger2 log = Universal.LOG;
                if (log.debugEnabled) { Log.d(log.tag, "DelayedStopShareRestartVideo restarting video"); }
                video.start();
            }
        }
    }
}
