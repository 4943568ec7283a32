/*
 * Immutable event pairing a user's uid with a new integer presence value. toString renders both
 * for logging through the StringUtils helpers.
 */
package presence.events;

import static e.b.a.util.StringUtils.appendIntChar;
import static e.b.a.util.StringUtils.appendSeparated;
import static e.b.a.util.StringUtils.newBuilder;

/**
 * New presence for a user.
 *
 */
public final class PresenceUpdateEvent {
    public final String uid;
    public final int value;

    /**
     * Neither argument is checked, so a null uid is kept as null.
     */
    public PresenceUpdateEvent(String uid, int value) {
        this.uid = uid;
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder builder = newBuilder("PresenceUpdateEvent{uid='");
        appendSeparated(builder, uid, '\'', ", value=");
        return appendIntChar(builder, value, '}');
    }
}
