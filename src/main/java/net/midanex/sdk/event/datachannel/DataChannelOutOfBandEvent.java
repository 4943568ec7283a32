/*
 * Data channel event carrying an int id, a String uid and a raw byte payload; every field is
 * final, but the payload array is kept by reference rather than copied.
 */
package net.midanex.sdk.event.datachannel;

import static e.b.a.util.StringUtils.appendIntChar;
import static e.b.a.util.StringUtils.appendSeparated;
import static e.b.a.util.StringUtils.newBuilder;

import datachannel.events.DataChannelEvent;
import app.call2.DataChannel;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class DataChannelOutOfBandEvent extends DataChannelEvent {

    public final int id;
    public final String uid;
    public final byte[] payload;

    public DataChannelOutOfBandEvent(final DataChannel channel, final int id, final String uid, final byte[] payload) {
        super(channel);
        this.id = id;
        this.uid = uid;
        this.payload = payload;
    }

    @Override
    public String toString() {
        // The text shows id, uid and the payload's length but never its bytes; a null payload is
        // reported as -1 and an empty one as 0, so the two stay distinguishable in logs.
        StringBuilder builder = newBuilder("DataChannelOutOfBandEvent{id=").append(id).append(", uid='");
        appendSeparated(builder, uid, '\'', ", payload=");
        return appendIntChar(builder, payload == null ? -1 : payload.length, '}');
    }

}
