/*
 * Data channel event carrying a raw byte payload; toString reports only the payload's length, with
 * -1 standing for a null payload.
 */
package net.midanex.sdk.event.datachannel;

import static e.b.a.util.StringUtils.appendIntChar;
import static e.b.a.util.StringUtils.newBuilder;

import datachannel.events.DataChannelEvent;
import app.call2.DataChannel;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class DataChannelInBandEvent extends DataChannelEvent {

    public final byte[] payload;

    public DataChannelInBandEvent(final DataChannel channel, final byte[] payload) {
        super(channel);
        // The array is stored by reference, so later writes by the caller to the same array are
        // visible through this event.
        this.payload = payload;
    }

    @Override
    public String toString() {
        return appendIntChar(newBuilder("DataChannelInBandEvent{payload="), payload == null ? -1 : payload.length, '}');
    }

}
