/*
 * Holds one RequestTracker.Request in a final field and reports it in toString as
 * AcdReadyEvent{request=...}; a null request prints as null instead of throwing.
 */
package net.midanex.sdk.event.acd;

import app.call2.RequestTracker;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class AcdReadyEvent {

    public final RequestTracker.Request request;

    public AcdReadyEvent(final RequestTracker.Request request) {
        this.request = request;
    }

    @Override
    public String toString() {
        return newBuilder("AcdReadyEvent{request=").append(request).append('}').toString();
    }

}
