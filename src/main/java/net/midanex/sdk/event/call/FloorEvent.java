/*
 * Call event carrying a set of participants for a call, stored in its own array so that later
 * changes to the caller's array do not show through.
 */
package net.midanex.sdk.event.call;

import java.util.Arrays;

import sip.events.CallEvent;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class FloorEvent extends CallEvent {

    public final Participant[] participants;

    public FloorEvent(final Call call, final Participant[] participants) {
        super(call);
        // Shallow copy: the Participant objects themselves are shared; a null array throws
        // NullPointerException on participants.length, while an empty one gives an empty copy.
        this.participants = Arrays.copyOf(participants, participants.length);
    }

    @Override
    public String toString() {
        return newBuilder("FloorEvent{call=").append(call.callId).append(", participants=")
            .append(Arrays.toString(participants)).append('}').toString();
    }

}
