/*
 * Abstract base that holds the DataChannel an event came from, fixed once at construction.
 */
package datachannel.events;

import app.call2.DataChannel;

/**
 * Common parent for DataChannel events.
 *
 */
public abstract class DataChannelEvent {
    public final DataChannel channel;

    public DataChannelEvent(DataChannel channel) {
        this.channel = channel;
    }
}
