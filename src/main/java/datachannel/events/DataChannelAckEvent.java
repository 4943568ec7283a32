/*
 * Immutable event carrying an acknowledgement id, a flag and a uid for a DataChannel, with the
 * channel kept by the parent. toString renders all three values for logging through the static
 * StringUtils helpers.
 */
package datachannel.events;

import app.call2.DataChannel;

import static e.b.a.util.StringUtils.appendIntChar;
import static e.b.a.util.StringUtils.appendSeparated;
import static e.b.a.util.StringUtils.newBuilder;

/**
 * Acknowledgement received on a DataChannel.
 *
 */
public final class DataChannelAckEvent extends DataChannelEvent {
    public final int ackId;
    public final int flag;
    public final String uid;

    /**
     * None of the arguments are checked, so a null uid is stored as null.
     */
    public DataChannelAckEvent(DataChannel channel, int ackId, int flag, String uid) {
        super(channel);
        this.ackId = ackId;
        this.flag = flag;
        this.uid = uid;
    }

    @Override
    public String toString() {
        StringBuilder builder = newBuilder("DataChannelAckEvent{id=").append(ackId);
        builder.append(", uid='");
        appendSeparated(builder, uid, '\'', ", flag=");
        return appendIntChar(builder, flag, '}');
    }
}
