/*
 * Call event that binds a VideoModule.VideoProfile to a call; the profile reference is kept
 * exactly as given.
 */
package net.midanex.sdk.event.call;

import sip.events.CallEvent;

import app.call2.VideoModule;

import net.midanex.sdk.Call;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class VideoProfileEvent extends CallEvent {

    public final VideoModule.VideoProfile profile;

    public VideoProfileEvent(final Call call, final VideoModule.VideoProfile profile) {
        super(call);
        this.profile = profile;
    }

    @Override
    public String toString() {
        // The profile is printed via its own toString, so a null profile appears as null.
        return newBuilder("VideoProfileEvent{call=").append(call.callId).append(", profile=").append(profile)
                .append('}').toString();
    }

}
