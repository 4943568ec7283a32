/*
 * Abstract base that stores the MeetingPoint an event concerns, as a final, unchecked reference.
 */
package meetingpoint.events;

import net.midanex.sdk.MeetingPoint;

/**
 * Common parent for MeetingPoint events.
 *
 */
public abstract class MeetingPointEvent {
    public final MeetingPoint point;

    public MeetingPointEvent(MeetingPoint point) {
        this.point = point;
    }
}
