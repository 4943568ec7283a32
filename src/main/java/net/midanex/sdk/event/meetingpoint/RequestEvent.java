/*
 * Meeting point event that ties a RequestType to a user's uid and display name for one meeting
 * point; every field is final and set once in the constructor.
 */
package net.midanex.sdk.event.meetingpoint;

import meetingpoint.events.MeetingPointEvent;

import net.midanex.sdk.MeetingPoint;

import static e.b.a.util.StringUtils.appendSeparated;
import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class RequestEvent extends MeetingPointEvent {

    public final RequestType type;
    public final String uid;
    public final String displayName;

    public RequestEvent(final MeetingPoint point, final RequestType type, final String uid, final String displayName) {
        super(point);
        this.type = type;
        this.uid = uid;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        // The text is built in steps on one StringBuilder: mpid and uid pass through
        // appendSeparated, while type and displayName are appended directly, the latter followed
        // by a closing quote and brace.
        StringBuilder builder = newBuilder("RequestEvent{id='");
        appendSeparated(builder, point.mpid, '\'', ", type=");
        builder.append(type).append(", uid='");
        appendSeparated(builder, uid, '\'', ", displayName='");
        return builder.append(displayName).append('\'').append('}').toString();
    }

    public enum RequestType {
        ACCEPT, DENY, CANCEL, JOIN, INVITE
    }

}
