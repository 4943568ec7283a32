/*
 * A call step that joins a meeting point as an attendee when begun, then reacts to meeting-point
 * events arriving through its @Subscribe handlers. An error event cancels the step, and an
 * accepted request hands the event's point to callMeetingPoint.
 */
package app.call.step;

import android.util.Log;

import app.call.Universal;
import app.session.state.UsecaseBuilder;

import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

import app.eventbus.Subscribe;
import app.util.Logger2;

public class AttendeeMeetingPointStep extends CallStep {

    public final String meetingPointId;

    public AttendeeMeetingPointStep(UsecaseBuilder session, String meetingPointId) {
        super(session);
        this.meetingPointId = meetingPointId;
    }

    @Override
    public void begin() {
        Log.d("AttendeeCallStep", "execute() called");
        rtcc.meetingPoint().asAttendee(meetingPointId).join();
    }

    @Subscribe
    public void onMeetingPointErrorEvent(ErrorEvent ev) {
        Logger2 logger = Universal.LOG;
        if (logger.enabled) {
            Log.e(logger.tag, "onMeetingPointErrorEvent");
        }
        cancel();
    }

    @Subscribe
    public void onMeetingPointRequestEvent(RequestEvent ev) {
        // Only ACCEPT request events lead anywhere; every other request type is ignored and the
        // step keeps waiting for the next event.
        switch (ev.type) {
            case ACCEPT:
                callMeetingPoint(ev.point);
                break;
            default:
                break;
        }

    }
}
