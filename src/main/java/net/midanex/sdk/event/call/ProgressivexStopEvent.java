/*
 * An event that carries nothing but its type; every instance is alike and toString prints a fixed
 * name.
 */
package net.midanex.sdk.event.call;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class ProgressivexStopEvent {

    // Posted when the progressive image stops; it carries no data.
    public ProgressivexStopEvent() {
    }

    @Override
    public String toString() {
        return "ProgressivexStopEvent{}";
    }

}
