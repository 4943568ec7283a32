/*
 * Meeting point event pairing a meeting point with a MeetingPoint.MeetingState value; the state is
 * kept as passed and printed through its own toString.
 */
package net.midanex.sdk.event.meetingpoint;

import static e.b.a.util.StringUtils.appendSeparated;
import static e.b.a.util.StringUtils.newBuilder;

import meetingpoint.events.MeetingPointEvent;

import net.midanex.sdk.MeetingPoint;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class StatusEvent extends MeetingPointEvent {

    public final MeetingPoint.MeetingState status;

    public StatusEvent(final MeetingPoint point, final MeetingPoint.MeetingState status) {
        super(point);
        this.status = status;
    }

    @Override
    public String toString() {
        // The id comes from the base class's point.mpid, so toString needs a non-null point.
        StringBuilder builder = newBuilder("StatusEvent{id='");
        appendSeparated(builder, point.mpid, '\'', ", status=");
        return builder.append(status).append('}').toString();
    }

}
