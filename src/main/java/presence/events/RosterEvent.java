/*
 * Immutable event reporting a roster change as a delta and the resulting size, both plain ints.
 * toString prints delta and then size.
 */
package presence.events;

import static e.b.a.util.StringUtils.appendIntChar;
import static e.b.a.util.StringUtils.newBuilder;

/**
 * New roster.
 *
 */
public final class RosterEvent {
    public final int delta;
    public final int size;

    public RosterEvent(int delta, int size) {
        this.delta = delta;
        this.size = size;
    }

    @Override
    public String toString() {
        return appendIntChar(newBuilder("RosterEvent{delta=").append(delta).append(", size="), size, '}');
    }
}
