/*
 * Call event holding two separate screen-share flags, sending and receiving, so any of the four
 * combinations of the pair can be reported in one event.
 */
package net.midanex.sdk.event.call;

import sip.events.CallEvent;

import net.midanex.sdk.Call;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class ScreenshareEvent extends CallEvent {

    public final boolean sending;
    public final boolean receiving;

    public ScreenshareEvent(final Call call, final boolean sending, final boolean receiving) {
        super(call);

        this.sending = sending;
        this.receiving = receiving;
    }

    @Override
    public String toString() {
        // The printed labels carry an is prefix that the field names lack.
        return newBuilder("ScreenshareEvent{call=").append(call.callId).append(", isSending=").append(sending)
                .append(", isReceiving=").append(receiving).append('}').toString();
    }

}
