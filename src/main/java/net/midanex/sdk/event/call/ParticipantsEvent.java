/*
 * Call event holding a snapshot array of participants for a call, copied on construction and
 * printed element by element with Arrays.toString.
 */
package net.midanex.sdk.event.call;

import java.util.Arrays;

import sip.events.CallEvent;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class ParticipantsEvent extends CallEvent {

    public final Participant[] participants;

    public ParticipantsEvent(final Call call, final Participant[] participants) {
        super(call);
        // The copy separates the event from the caller's array; an empty array gives an empty
        // copy, and a null one throws NullPointerException.
        this.participants = Arrays.copyOf(participants, participants.length);
    }

    @Override
    public String toString() {
        return newBuilder("ParticipantsEvent{call=").append(call.callId).append(", participants=")
            .append(Arrays.toString(participants)).append('}').toString();
    }

}
