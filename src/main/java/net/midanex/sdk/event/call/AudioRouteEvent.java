/*
 * Call event pairing a call with an AudioModule.AudioRoute value; both are fixed once constructed,
 * and the call is held by the CallEvent base.
 */
package net.midanex.sdk.event.call;

import sip.events.CallEvent;

import app.call2.AudioModule;

import net.midanex.sdk.Call;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class AudioRouteEvent extends CallEvent {

    public final AudioModule.AudioRoute route;

    public AudioRouteEvent(final Call call, final AudioModule.AudioRoute route) {
        super(call);
        this.route = route;
    }

    @Override
    public String toString() {
        // Only the call id is printed, not the whole call, and a null call would throw here.
        return newBuilder("AudioRouteEvent{call=").append(call.callId).append(", route=").append(route).append('}')
                .toString();
    }

}
