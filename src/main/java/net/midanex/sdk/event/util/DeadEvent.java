/*
 * Generic holder for a single event object of any type E.
 */
package net.midanex.sdk.event.util;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class DeadEvent<E> {

    public final E event;

    public DeadEvent(final E event) {
        this.event = event;
    }

    @Override
    public String toString() {
        // Prints only the wrapped event's class, not its contents; a null event throws here.
        return newBuilder("DeadEvent{event=").append(event.getClass()).append('}').toString();
    }

}
