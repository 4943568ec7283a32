/*
 * Immutable MeetingPoint event holding an AcceptMode value named lock, with the point kept by the
 * parent. toString prints the point's mpid and the mode.
 */
package meetingpoint.events;

import net.midanex.sdk.MeetingPoint;

import static e.b.a.util.StringUtils.appendSeparated;
import static e.b.a.util.StringUtils.newBuilder;

/**
 * Sent when received 'lock' value.
 *
 */
public final class LockEvent extends MeetingPointEvent {
    public final MeetingPoint.AcceptMode lock;

    public LockEvent(MeetingPoint point, MeetingPoint.AcceptMode lock) {
        super(point);
        this.lock = lock;
    }

    @Override
    public String toString() {
        StringBuilder builder = newBuilder("LockEvent{id='");
        // Reads mpid from the point, so a null point throws here.
        appendSeparated(builder, point.mpid, '\'', ", lock=");
        return builder.append(lock).append('}').toString();
    }
}
