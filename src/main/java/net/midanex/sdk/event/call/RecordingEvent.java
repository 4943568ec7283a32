/*
 * Call event reporting, as a single boolean fixed at construction, whether a call is being
 * recorded.
 */
package net.midanex.sdk.event.call;

import sip.events.CallEvent;

import net.midanex.sdk.Call;

import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class RecordingEvent extends CallEvent {

    public final boolean recording;

    public RecordingEvent(final Call call, final boolean recording) {
        super(call);
        this.recording = recording;
    }

    @Override
    public String toString() {
        // The field is named recording but printed under the label isRecording.
        return newBuilder("RecordingEvent{call=").append(call.callId).append(", isRecording=").append(recording)
                .append('}').toString();
    }

}
