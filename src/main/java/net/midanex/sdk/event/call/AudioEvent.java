/*
 * Call event that captures two mute flags, one for the recorder and one for the player, when it is
 * built; the call itself is kept by CallEvent and read back through its call field.
 */
package net.midanex.sdk.event.call;

import sip.events.CallEvent;

import net.midanex.sdk.Call;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class AudioEvent extends CallEvent {

    public final boolean recorderMuted;
    public final boolean playerMuted;

    public AudioEvent(final Call call, final boolean isRecorderMuted, final boolean isPlayerMuted) {
        super(call);
        this.recorderMuted = isRecorderMuted;
        this.playerMuted = isPlayerMuted;
    }

    @Override
    public String toString() {
        // Reads call.callId directly, so toString needs a non-null call.
        return newBuilder("AudioEvent{call=").append(call.callId).append(", isRecorderMuted=").append(recorderMuted)
                .append(", isPlayerMuted=").append(playerMuted).append('}').toString();
    }

}
