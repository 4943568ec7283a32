/*
 * Event with no data beyond the updated MeetingPoint held by the parent. Its toString shows only
 * that point's mpid, built with StringUtils.appendTwo.
 */
package meetingpoint.events;

import net.midanex.sdk.MeetingPoint;

import static e.b.a.util.StringUtils.appendTwo;
import static e.b.a.util.StringUtils.newBuilder;

/**
 * Sent when {@link MeetingPoint} has been updated.
 *
 */
public final class UpdateEvent extends MeetingPointEvent {
    public UpdateEvent(MeetingPoint point) {
        super(point);
    }

    @Override
    public String toString() {
        return appendTwo(newBuilder("UpdateEvent{id='"), point.mpid, "'}'");
    }
}
