/*
 * Event holding its own copy of a map from uid to presence value, plus a roster flag. toString
 * lists the copied entries as key→value pairs for logging.
 */
package presence.events;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static e.b.a.util.StringUtils.newBuilder;

/**
 * Snapshot of UIDs' presence values.
 *
 */
public final class PresenceRequestEvent {
    public final Map<String, Integer> values = new HashMap<>();
    public final boolean roster;

    public PresenceRequestEvent(Map<String, Integer> values, boolean roster) {
        // Copies the mappings, so later changes to the caller's map do not show up here; a null
        // map throws NullPointerException.
        this.values.putAll(values);
        this.roster = roster;
    }

    @Override
    public String toString() {
        StringBuilder builder = newBuilder("PresenceRequestEvent{values=");
        Set<Map.Entry<String, Integer>> entrySet = values.entrySet();
        // Sized on a guess of 16 chars per entry. An empty map prints {}, and entry order follows
        // HashMap iteration, so it is unspecified; one entry u1 with 2 and roster false gives
        // values={u1→2}, isRoster=false}.
        StringBuilder entrySetBuilder = new StringBuilder(entrySet.size() * 16)
                .append("{");
        boolean first = true;
        for (Map.Entry<String, Integer> value : entrySet) {
            if (first)
                first = false;
            else
                entrySetBuilder.append(", ");
            entrySetBuilder.append(value.getKey()).append('→')
                    .append(value.getValue());
        }
        return builder.append(entrySetBuilder.append("}").toString())
                .append(", isRoster=").append(roster).append('}')
                .toString();
    }
}
