/*
 * Wraps one RequestTracker.Request in an immutable event; toString embeds the request's own string
 * form, and a null request prints as null rather than failing.
 */
package net.midanex.sdk.event.acd;

import app.call2.RequestTracker;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class AcdQueueEvent {

    public final RequestTracker.Request request;

    public AcdQueueEvent(final RequestTracker.Request request) {
        this.request = request;
    }

    @Override
    public String toString() {
        return newBuilder("AcdQueueEvent{request=").append(request).append('}').toString();
    }

}
