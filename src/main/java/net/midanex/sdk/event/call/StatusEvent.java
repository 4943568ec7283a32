/*
 * Call event attaching a Call.CallStatus value to a call; the status is stored as passed, with no
 * null check.
 */
package net.midanex.sdk.event.call;

import sip.events.CallEvent;

import net.midanex.sdk.Call;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class StatusEvent extends CallEvent {

    public final Call.CallStatus status;

    public StatusEvent(final Call call, final Call.CallStatus status) {
        super(call);
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints only the call id and the status's string form; a null call throws.
        return newBuilder("StatusEvent{call=").append(call.callId).append(", status=").append(status).append('}')
                .toString();
    }

}
