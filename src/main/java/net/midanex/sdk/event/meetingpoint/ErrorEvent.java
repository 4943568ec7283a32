/*
 * Meeting point event reporting a failed operation as an Action and a message string; the meeting
 * point comes from MeetingPointEvent and is identified in toString by its mpid.
 */
package net.midanex.sdk.event.meetingpoint;

import meetingpoint.events.MeetingPointEvent;

import net.midanex.sdk.MeetingPoint;

import static e.b.a.util.StringUtils.appendSeparated;
import static e.b.a.util.StringUtils.newBuilder;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class ErrorEvent extends MeetingPointEvent {

    public final Action action;
    public final String message;

    public ErrorEvent(final MeetingPoint point, final Action action, final String message) {
        super(point);
        this.action = action;
        this.message = message;
    }

    @Override
    public String toString() {
        StringBuilder builder = newBuilder("ErrorEvent{id='");
        appendSeparated(builder, point.mpid, '\'', ", action=");
        // message is appended directly between quotes, so a null message prints as null, and a
        // null action prints the same way.
        return builder.append(action).append(", message='").append(message).append('\'').append('}').toString();
    }

    public enum Action {
        UNKNOWN, CREATE, UPDATE, HOST, JOIN, ACCEPT, DENY, CANCEL, STOP, INVITE, LOCK, LIST, DETAILS, DELETE
    }

}
