/*
 * Call event that also carries a SIP id string. Its toString prints the call's callId and the
 * quoted sipId.
 */
package sip.events;

import net.midanex.sdk.Call;

/**
 * Carries the SIP id of a call.
 *
 */
public class SipEvent extends CallEvent {
    public final String sipId;

    public SipEvent(Call call, String sipId) {
        super(call);
        this.sipId = sipId;
    }

    @Override
    public String toString() {
        // Reads callId from call, so a null call throws here.
        return new StringBuilder(64)
                .append("SipEvent{call=").append(call.callId).append(", sipId='").append(sipId).append('\'')
                .append('}').toString();
    }
}
