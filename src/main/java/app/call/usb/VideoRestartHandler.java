/*
 * The mirror of the screenshare handler: a one-shot bus listener for one call. After a video
 * event, it unregisters itself and restarts screen sharing, but only if the event is for the
 * tracked call, that call is active, the event is not sending and screenshare is not already
 * sending. It also unregisters when any call status event reports ENDED.
 */
package app.call.usb;

import android.util.Log;

import app.call.Universal;

import java.lang.ref.WeakReference;

import app.eventbus.Subscribe;

import app.call2.ScreenshareModule;
import app.util.Logger2;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;

public class VideoRestartHandler {
    public final WeakReference<Call> callRef;

    public VideoRestartHandler(Call call) {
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
    public void onVideoEvent(final VideoEvent event_) {
        // Unregistering comes first, so any video event, matching or not, removes the handler and
        // no later event can restart sharing.
        Rtcc.instance().bus().unregister(this);

        final Call call = event_.call;
        final ScreenshareModule screenshare = call.screenshareModule;
        // This compares by identity. If the call has been collected, get() returns null and
        // nothing happens.
        if (call == callRef.get()) {
            if (call.status == Call.CallStatus.ACTIVE && !event_.sending && !screenshare.isSending()) {
                final Logger2 log = Universal.LOG;
                if (log.debugEnabled) { Log.d(log.tag, "DelayedStopVideoRestartShare restarting screenshare"); }
                screenshare.startShare();
            }
        }
    }
}
