package app.call.usb;

import android.util.Log;

import app.call.Universal;

import java.lang.ref.WeakReference;

import app.call2.y;
import app.util.e_2;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.StatusEvent;

/**
 * One-shot listener: after the first screenshare event for any call it unregisters, and it
 * restarts video only for the call it was built for.
 */
public class ScreenshareRestartHandler {
    public final WeakReference<Call> callRef;

    public ScreenshareRestartHandler(Call call) {
        callRef = new WeakReference<>(call);
    }

    @SuppressWarnings ("unused")
    @n.a.a.a0.b
    public void onCallStatusEvent(final StatusEvent event) {
        // Unregisters when the call ends so the handler does not outlive the call if no
        // screenshare event arrives.
        if (event.b == Call.f_2.ENDED) {
            Rtcc.instance().bus().j(this);
        }
    }

    @SuppressWarnings ("unused")
    @n.a.a.a0.b
    public void onScreenshareEvent(final ScreenshareEvent event_) {
        // Unregisters before checking the call, so an event from another call still consumes this
        // handler.
        Rtcc.instance().bus().j(this);

        final Call call = event_.a_4;
        final y video = call.v;
        // The weak reference does not keep the call alive; if it has been collected, get() returns
        // null and nothing restarts.
        if (call == callRef.get()) {
            if (call.h_3 == Call.f_2.ACTIVE && !event_.b && !video.c()) {
                final e_2 log = Universal.LOG;
                if (log.c) { Log.d(log.a_4, "DelayedStopShareRestartVideo restarting video"); }
                video.g();
            }
        }
    }
}
