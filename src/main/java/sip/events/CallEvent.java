package sip.events;

import net.midanex.sdk.Call;

/**
 * Common parent for Call-specific SIP events.
 *
 */
public abstract class CallEvent {
    /**
     * Set once at construction; subclasses read it directly and may be null if the caller passed
     * null.
     */
    public final Call call;

    public CallEvent(Call call) {
        this.call = call;
    }
}
