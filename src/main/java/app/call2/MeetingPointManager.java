/*
 * Keeps one MeetingPoint per mpid in a map and turns native status, control and error callbacks
 * into state changes and events posted on rtcc.bus. asAttendee validates an mpid and obtain either
 * creates a new entry or reuses the existing one. handleStatus dispatches on both the current
 * MeetingState position and the param code. handleControl can create an entry for an unknown mpid
 * before it dispatches, and handleError maps command and param codes to an ErrorEvent action. Each
 * of these paths reads or writes the map while holding this manager's monitor.
 */
package app.call2;

import android.util.Log;

import java.util.HashMap;

import meetingpoint.events.LockEvent;
import meetingpoint.events.UpdateEvent;
import app.util.FieldFormat;
import app.util.Logger2;
import net.midanex.sdk.Call;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.meetingpoint.StatusEvent;
import app.util.BitmapUtils;
import app.util.Preconditions;

public class MeetingPointManager {
    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.MEETING_POINT);

    /**
     * Keyed by mpid; only touched while this manager's monitor is held.
     */
    public final HashMap<String, MeetingPoint> meetingPoints;
    public final Rtcc rtcc;


    public interface MeetingPointListener {
        MeetingPointListener EMPTY = new MeetingPointListener() {};
    }

    public MeetingPointManager(Rtcc rtcc, MeetingPointListener listener) {
        this.meetingPoints = new HashMap<>();
        this.rtcc = rtcc;
    }


    /**
     * Returns the already existing MeetingPoint for the mpid or creates a new one.
     * The same MeetingPoint instance is returned for the same mpid.
     */
    public MeetingPoint asAttendee(String mpid) {
        if(LOG.debugEnabled) {
            LOG.debug("asAttendee(%s)", mpid);
        }

        // The null check runs before the format check, so a null mpid gets the null-argument error
        // rather than a format error.
        if(mpid == null) {
            throw Preconditions.nullArgument("[mpid] must not be null");
        }

        if(!FieldFormat.MPID.isValid(mpid)) {
            throw Preconditions.illegalArgument(String.format("[mpid] must be [%s] but is [%s]", FieldFormat.MPID, mpid));
        }


        // Passes hosted as false, so an entry earlier obtained with hosted true is reset:
        // obtain("x", true) followed by asAttendee("x") returns the same instance with hosted now
        // false.
        return obtain(mpid, false);
    }

    /**
     * Synchronized so concurrent callers with the same mpid get one shared instance; for an
     * existing entry only the hosted flag is overwritten.
     */
    public final synchronized MeetingPoint obtain(String mpid, boolean hosted) {
        MeetingPoint ret = meetingPoints.get(mpid);
        if(ret == null) {
            ret = new MeetingPoint(rtcc, MeetingPoint.Controller.INSTANCE, mpid, hosted);
            meetingPoints.put(mpid, ret);
        } else {
            ret.hosted = hosted;
        }
        return ret;
    }


    public synchronized void handleStatus(int param, Object data) {
        if(data == null) {
            return;
        }

        // Each of these is null unless data has that type, so at most one of them is non-null.
        MeetingPoint.DataUrl dataUrl = data instanceof MeetingPoint.DataUrl ? (MeetingPoint.DataUrl) data : null;
        MeetingPoint.DataDetails dataDetails = data instanceof MeetingPoint.DataDetails ? (MeetingPoint.DataDetails) data : null;

        // The entry is looked up by the mpid of whichever data type arrived, with DataUrl taking
        // precedence; an mpid not in the map ends in the error log below.
        MeetingPoint meetingPoint =
                param == 1
                        ? null 
                        : dataUrl != null 
                            ? meetingPoints.get(dataUrl.mpid) 
                            : dataDetails != null 
                                ? meetingPoints.get(dataDetails.mpid) 
                                : null;

        if(meetingPoint == null) {
            if(LOG.errorEnabled) {
                Log.e(LOG.tag, "MeetingPoint is [null]");
            }
            return;
        }

        // dispatch on the position of the current state within MeetingState
        switch(meetingPoint.state.ordinal()) {
            // In the first state, param 3 refreshes the URL, while param 5 adopts the mpid from
            // the details, moves to CREATED and posts a StatusEvent. For example, with details
            // carrying mpid "m2", meetingPoint.mpid becomes "m2" and the state becomes CREATED.
            case 0:
                switch(param) {
                    case 1:
                        if(dataUrl == null) {
                            if(LOG.errorEnabled) {
                                Log.e(LOG.tag, "Missing [data] to create MeetingPoint");
                            }
                            return;
                        }

                        meetingPoints.put(dataUrl.mpid, meetingPoint);
                        meetingPoint.updateUrl(dataUrl);
                        meetingPoint.details();
                        return;

                    case 3:
                        meetingPoint.updateUrl(dataUrl);
                        return;

                    case 5:
                        if(dataDetails != null) {
                            MeetingPoint.logger.debug(dataDetails.toString());
                            meetingPoint.mpid = dataDetails.mpid;
                        }

                        // The state is set before posting, so subscribers that read
                        // meetingPoint.state see CREATED.
                        meetingPoint.state = MeetingPoint.MeetingState.CREATED;
                        rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingState.CREATED));
                        return;
                }

                break;

            // The second to fourth states share handling: param 2 refreshes the URL and asks for
            // details, param 3 refreshes the URL only, param 4 marks the entry DELETED, and param
            // 5 adopts the mpid and posts an UpdateEvent without changing state.
            case 1:
            case 2:
            case 3:
                switch(param) {
                    case 2:
                        meetingPoint.updateUrl(dataUrl);
                        meetingPoint.details();
                        return;

                    case 3:
                        meetingPoint.updateUrl(dataUrl);
                        return;

                    case 4:
                        meetingPoint.state = MeetingPoint.MeetingState.DELETED;
                        rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingState.DELETED));
                        return;

                    case 5:
                        if(dataDetails != null) {
                            MeetingPoint.logger.debug(dataDetails.toString());
                            meetingPoint.mpid = dataDetails.mpid;
                        }
                        rtcc.bus.post(new UpdateEvent(meetingPoint));
                        return;
                }

                break;
        }

        // Every state and param pair not returned above reaches this warning; for example, a state
        // at position 4 or later with any param.
        LOG.warn("Invalid [param] [%s] in status [%s]", BitmapUtils.meetingPointStatusName(param), meetingPoint.state);
    }

    public void handleControl(int param, Object data) {
        synchronized(this) {
            // Any data that is not DataControl is ignored with no log.
            if(data == null || !(data instanceof MeetingPoint.DataControl)) {
                return;
            }

            MeetingPoint.DataControl dataControl = (MeetingPoint.DataControl) data;

            MeetingPoint meetingPoint = meetingPoints.get(dataControl.mpid);
            if(meetingPoint == null) {

                // For an unknown mpid, only params 2, 3, 4, 6 and 7 go on to create an entry; any
                // other param logs and returns. Params 2, 3, 4 and 6 also check for a competing
                // outbound call first.
                switch(param) {
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                        //check if we are currently busy with a sixdigits call
                        Call call = rtcc.call().call;
                        User user = rtcc.user();
                        // The call is released only when it is outbound, still CREATING, and the
                        // current user is a SixDigitsUser; otherwise the new entry is created
                        // alongside it.
                        if(call != null && call.status == Call.CallStatus.CREATING && call.type == Call.CallType.CALL_OUTBOUND) {
                            if(user != null && user instanceof User.SixDigitsUser) {
                                //the sixdigits call is not running yet. we will kill that call because we are now busy with the meeting point
                                if(LOG.infoEnabled) {
                                    Log.i(LOG.tag, "Incoming MeetingPoint detected! It will replace the current sixdigits call");
                                }
                                call.release();
                            }
                        }
                        break;

                    case 7:
                        break;

                    default:
                        if(LOG.errorEnabled) {
                            Log.e(LOG.tag, "MeetingPoint is [null]");
                        }
                        return;
                }


                // The new entry is built from the control data and stored under its own mpid, so
                // later callbacks with that mpid find it.
                meetingPoint = new MeetingPoint(rtcc, MeetingPoint.Controller.INSTANCE, dataControl);
                meetingPoints.put(meetingPoint.mpid, meetingPoint);
            }

            switch(param) {
                case 1:
                    // the MP was successfully started
                    meetingPoint.state = MeetingPoint.MeetingState.HOSTED;
                    rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingState.HOSTED));
                    return;

                case 2:
                    rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.RequestType.ACCEPT, dataControl.uid, dataControl.displayname));
                    return;

                case 3:
                    rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.RequestType.DENY, dataControl.uid, dataControl.displayname));
                    return;

                case 4:
                    rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.RequestType.CANCEL, dataControl.uid, dataControl.displayname));
                    return;

                case 5:
                    // Only a HOSTED entry falls back to CREATED, but the event always reports
                    // STOPPED whatever the stored state is.
                    if(meetingPoint.state == MeetingPoint.MeetingState.HOSTED) {
                        meetingPoint.state = MeetingPoint.MeetingState.CREATED;
                    }
                    rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingState.STOPPED));
                    return;

                case 6:
                    rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.RequestType.JOIN, dataControl.uid, dataControl.displayname));
                    return;

                case 7: // invite request
                    rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.RequestType.INVITE, dataControl.uid, dataControl.displayname));
                    return;

                case 8:
                case 9:
                case 10:
                    switch(param) {
                        case 8:
                            // acceptMode is stored on the entry before the LockEvent is posted, so
                            // subscribers reading the entry see the new mode.
                            meetingPoint.acceptMode = MeetingPoint.AcceptMode.LOCKED;
                            break;

                        case 9:
                            meetingPoint.acceptMode = MeetingPoint.AcceptMode.AUTO_ACCEPT;
                            break;

                        case 10:
                            meetingPoint.acceptMode = MeetingPoint.AcceptMode.DEFAULT;
                            break;
                        default:
                            meetingPoint.acceptMode = MeetingPoint.AcceptMode.UNKNOWN;
                    }

                    rtcc.bus.post(new LockEvent(meetingPoint, meetingPoint.acceptMode));
                    return;
            }

            // Params outside 1 to 10, such as 0 or 11, reach this warning; an entry created above
            // for an unknown mpid stays in the map.
            LOG.warn("Invalid [param] [%s] in status [%s]", BitmapUtils.meetingPointControlName(param), meetingPoint.state);
        }
    }

    public void handleError(int type, int param, String mpid, String message) {
        synchronized(this) {
            MeetingPoint meetingPoint = meetingPoints.get(mpid);
            // An unknown mpid is only logged, with the type and param shown in hex; no event is
            // posted.
            if(meetingPoint == null) {
                LOG.error("Error: but unknown MeetingPoint mpid=%s cmd=%x action=%x message=%s", mpid, type, param, message);
                return;
            }

            // Stays UNKNOWN for any type or param not listed. For example, type 12304 with param 9
            // gives LOCK, but type 12288 with param 3 stays UNKNOWN.
            ErrorEvent.Action errorAction = ErrorEvent.Action.UNKNOWN;
            switch(type) {
                case 12288: {
                    switch(param) {
                        case 1:
                            errorAction = ErrorEvent.Action.CREATE;
                            break;
                        case 2:
                            errorAction = ErrorEvent.Action.UPDATE;
                            break;
                        case 4:
                            errorAction = ErrorEvent.Action.DELETE;
                            break;
                        case 5:
                            errorAction = ErrorEvent.Action.DETAILS;
                            break;
                    }
                    break;
                }
                case 12304: {
                    switch(param) {
                        case 1:
                            errorAction = ErrorEvent.Action.HOST;
                            break;
                        case 2:
                            errorAction = ErrorEvent.Action.ACCEPT;
                            break;
                        case 3:
                            errorAction = ErrorEvent.Action.DENY;
                            break;
                        case 4:
                            errorAction = ErrorEvent.Action.CANCEL;
                            break;
                        case 5:
                            errorAction = ErrorEvent.Action.STOP;
                            break;
                        case 6:
                            errorAction = ErrorEvent.Action.JOIN;
                            break;
                        case 7:
                            errorAction = ErrorEvent.Action.INVITE;
                            break;
                        case 8:
                        case 9:
                        case 10:
                            errorAction = ErrorEvent.Action.LOCK;
                            break;
                    }
                    break;
                }
            }
            // An ErrorEvent is posted for every known mpid, even when the action is still UNKNOWN.
            rtcc.bus.post(new ErrorEvent(meetingPoint, errorAction, message));
            return;
        }
    }
}
