/*
 * A CallEvent subclass whose toString() summarizes the inherited call as its id, total duration,
 * active duration and end reason, in the form CallReportEvent{call=..., duration=...,
 * activeDuration=..., result=...}.
 */
package com.lanmezo.universal.event;

import sip.events.CallEvent;

import net.midanex.sdk.Call;

public class CallReportEvent extends CallEvent {
    public CallReportEvent(Call call) {
        super(call);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CallReportEvent{");
        sb.append("call=").append(call.callId);
        sb.append(", duration=").append(call.getDuration());
        sb.append(", activeDuration=").append(call.getActiveDuration());
        sb.append(", result=").append(call.endReason);
        sb.append('}');
        return sb.toString();
    }
}
