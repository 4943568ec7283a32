package app.call.usb;

import android.util.Log;

import app.call.Universal;

import java.lang.ref.WeakReference;

import app.call2.r;
import app.util.e_2;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;

/**
 * One-shot listener: after the first video event it unregisters, and it restarts screenshare only
 * for its own still-active call.
 */
public class VideoRestartHandler {
    public final WeakReference<Call> callRef;

    public VideoRestartHandler(Call call) {
        callRef = new WeakReference<>(call);
    }

    @SuppressWarnings ("unused")
    @n.a.a.a0.b
    public void onCallStatusEvent(final StatusEvent event) {
        // Unregisters on call end so a handler whose video event never comes is not kept on the
        // bus.
        if (event.b == Call.f_2.ENDED) {
            Rtcc.instance().bus().j(this);
        }
    }

    @SuppressWarnings ("unused")
    @n.a.a.a0.b
    public void onVideoEvent(final VideoEvent event_) {
        // Unregisters first, so any video event, even for a different call, ends this handler.
        Rtcc.instance().bus().j(this);

        final Call call = event_.a_4;
        final r screenshare = call.w;
        // Compares by identity; a collected call yields null and matches nothing.
        if (call == callRef.get()) {
            if (call.h_3 == Call.f_2.ACTIVE && !event_.b && !screenshare.c()) {
                final e_2 log = Universal.LOG;
                if (log.c) { Log.d(log.a_4, "DelayedStopVideoRestartShare restarting screenshare"); }
                screenshare.g();
            }
        }
    }
}
