/*
 * Call event naming one Participant of a call; the reference is stored as given, with no copy and
 * no null check.
 */
package net.midanex.sdk.event.call;

import sip.events.CallEvent;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class ParticipantEvent extends CallEvent {

    public final Participant participant;

    public ParticipantEvent(final Call call, final Participant participant) {
        super(call);
        this.participant = participant;
    }

    @Override
    public String toString() {
        // The participant is printed through its own toString, so a null one shows as null, but a
        // null call throws on call.callId.
        return newBuilder("ParticipantEvent{call=").append(call.callId).append(", participant=").append(participant)
                .append('}').toString();
    }

}
