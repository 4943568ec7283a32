/*
 * Call event carrying a pair of video flags, one for sending and one for receiving, both fixed
 * when the event is built.
 */
package net.midanex.sdk.event.call;

import sip.events.CallEvent;

import net.midanex.sdk.Call;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class VideoEvent extends CallEvent {

    public final boolean sending;
    public final boolean receiving;

    public VideoEvent(final Call call, final boolean sending, final boolean receiving) {
        super(call);
        this.sending = sending;
        this.receiving = receiving;
    }

    @Override
    public String toString() {
        // call.callId is read directly, so the call must be non-null for this to succeed.
        return newBuilder("VideoEvent{call=").append(call.callId).append(", isSending=").append(sending)
                .append(", isReceiving=").append(receiving).append('}').toString();
    }

}
