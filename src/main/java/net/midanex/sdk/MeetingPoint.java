/*
 * Models one meeting point, identified by mpid, for a client connected through Rtcc. Each public
 * action first runs its preconditions, such as a CONNECTED Rtcc status and a meeting state from an
 * allowed set. On the first failure it only logs and returns, so callers get neither a result nor
 * an exception. When all checks pass, it forwards mpid and an Action through the Controller, whose
 * default instance calls into Jni. The nested Data classes hold meeting details, URLs and control
 * data, and updateUrl feeds a new mpid back into the object.
 */
package net.midanex.sdk;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.FieldFormat;
import app.util.Logger2;


import java.util.Arrays;
import app.util.Preconditions;

@SuppressWarnings("WeakerAccess")
public class MeetingPoint {
    public static final Logger2 logger = Logger2.forCategory(Logger2.LogCategory.MEETING_POINT);

    /**
     * Sits between MeetingPoint and the native bridge; since the constructors take a Controller,
     * another implementation can receive the calls instead of Jni.
     */
    public interface Controller {
        void control(String mpid, Action action);

        void accept(String mpid, String uid);

        void details(String mpid);

        Controller INSTANCE = new Controller() {
            @Override
            public void control(String mpid, Action action) {
                // Plain actions carry no parameter, so null goes in the third argument.
                Jni.nControlMeetingPoint(mpid, action.code, null);
            }

            @Override
            public void accept(String mpid, String uid) {
                Jni.nControlMeetingPoint(mpid, Action.ACCEPT.code, uid);
            }

            @Override
            public void details(String mpid) {
                Jni.nGetMeetingPoint(mpid);
            }

            @Override
            public void invite(String mpid, String uid) {
                Jni.nControlMeetingPoint(mpid, Action.INVITE.code, uid);
            }
        };

        void invite(String mpid, String uid);
    }

    /**
     * Accepted states are CREATING, HOSTED and CREATED; for example, state DELETED fails the
     * containment check, logs a warning and returns before the controller is reached.
     */
    public void details() {
        if (logger.debugEnabled) {
            Log.d(logger.tag, "details()");
        }
        // Precondition
        if (!Preconditions.checkRtccStatus(logger, this.rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        // Precondition
        if (!Preconditions.checkMeetingPoint(logger, this)) {
            return;
        }
        // Precondition
        MeetingState[] expected = {MeetingState.CREATING, MeetingState.HOSTED, MeetingState.CREATED};
        boolean pass = true;
        if (!Arrays.asList(expected).contains(state)) {
            pass = false;
            logger.warn("Precondition: MeetingPoint status must be [%s] or [%s] or [%s] but is [%s]", expected[0], expected[1], expected[2], state);
        }
        if (!pass) {
            return;
        }

        controller.details(mpid);
    }

    // Params
    public final Rtcc rtcc;
    public final Controller controller;
    /**
     * Starts as CREATING, but both constructors overwrite it with CREATED; it is public, so later
     * values come from whatever outside code assigns.
     */
    public MeetingState state = MeetingState.CREATING;
    /**
     * Stays UNKNOWN unless assigned from outside, since nothing in this class changes it.
     */
    public AcceptMode acceptMode = AcceptMode.UNKNOWN;
    public String mpid;
    /**
     * Set only by the four-argument constructor; the DataControl constructor leaves it false.
     */
    public boolean hosted;

    /**
     * Only the mpid is taken from details. hosted stays false.
     */
    public MeetingPoint(Rtcc rtcc, Controller controller, @NonNull DataControl details) {
        this.rtcc = rtcc;
        this.controller = controller;
        this.mpid = details.mpid;
        // With CREATED set at once, host is allowed right after construction, while list is
        // refused until the state becomes HOSTED.
        this.state = MeetingState.CREATED;
    }

    /**
     * Taking hosted as true here makes join refuse from the start.
     */
    public MeetingPoint(Rtcc rtcc, Controller controller, String mpid, boolean hosted) {
        this.rtcc = rtcc;
        this.controller = controller;
        this.mpid = mpid;
        this.hosted = hosted;
        this.state = MeetingState.CREATED;
    }

    /**
     * Sends ACCEPT for uid in HOSTED or CREATED state; a uid rejected by FieldFormat.UID is logged
     * as an error and never sent.
     */
    public void accept(@NonNull String uid) {
        if (logger.debugEnabled) {
            logger.debug("accept(%s)", uid);
        }
        // Precondition
        if (!Preconditions.checkRtccStatus(logger, this.rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        // Precondition
        if (!Preconditions.checkMeetingState(logger, this, MeetingState.HOSTED, MeetingState.CREATED)) {
            return;
        }
        // Precondition
        if (!FieldFormat.UID.isValid(uid)) {
            logger.error("[uid] must be [%s] but is [%s]", FieldFormat.UID, uid);
            return;
        }

        controller.accept(this.mpid, uid);
    }

    /**
     * Sends JOIN; checks run in the order connection, hosted flag, state, so a hosted meeting
     * point is refused with a warning even when its state would pass.
     */
    public void join() {
        if (logger.debugEnabled) {
            Log.d(logger.tag, "join()");
        }
        // Precondition
        if (!Preconditions.checkRtccStatus(logger, this.rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        // Precondition
        boolean pass = true;
        // join() goes on only when hosted is false.
        if (hosted) {
            pass = false;
            if (logger.warnEnabled) {
                Log.w(logger.tag, "Precondition: User must be [attendee] of this MeetingPoint");
            }
        }
        if (!pass) {
            return;
        }
        // Precondition
        if (!Preconditions.checkMeetingState(logger, this, MeetingState.HOSTED, MeetingState.CREATED)) {
            return;
        }

        controller.control(this.mpid, Action.JOIN);
    }

    /**
     * Sends HOST; only a CREATED meeting point passes, so calling it again once the state is
     * HOSTED is refused.
     */
    public void host() {
        if (logger.debugEnabled) {
            Log.d(logger.tag, "host()");
        }
        // Precondition
        if (!Preconditions.checkRtccStatus(logger, this.rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        // Precondition
        if (!Preconditions.checkMeetingState(logger, this, MeetingState.CREATED)) {
            return;
        }

        controller.control(this.mpid, Action.HOST);
    }

    /**
     * Sends LIST and is the only action that requires exactly HOSTED; in the freshly constructed
     * CREATED state it logs and returns.
     */
    public void list() {
        if (logger.debugEnabled) {
            Log.d(logger.tag, "list()");
        }
        // Precondition
        if (!Preconditions.checkRtccStatus(logger, this.rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        // Precondition
        if (!Preconditions.checkMeetingState(logger, this, MeetingState.HOSTED)) {
            return;
        }

        controller.control(this.mpid, Action.LIST);
    }

    /**
     * Uses the same gates as accept, then routes through Controller.invite, which sends the INVITE
     * code with the uid.
     */
    public void invite(@NonNull String uid) {
        if (logger.debugEnabled) {
            logger.debug("invite(%s)", uid);
        }
        // Precondition
        if (!Preconditions.checkRtccStatus(logger, this.rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        // Precondition
        if (!Preconditions.checkMeetingState(logger, this, MeetingState.HOSTED, MeetingState.CREATED)) {
            return;
        }
        // Precondition
        if (!FieldFormat.UID.isValid(uid)) {
            logger.error("[uid] must be [%s] but is [%s]", FieldFormat.UID, uid);
            return;
        }

        controller.invite(this.mpid, uid);
    }

    /**
     * A null argument is ignored; otherwise mpid is replaced by details.mpid as given, and every
     * later action sends that id.
     */
    public void updateUrl(@Nullable DataUrl details) {
        if (details == null) {
            return;
        }
        logger.debug(details.toString());
        mpid = details.mpid;
    }

    @SuppressWarnings("unused")
    public enum MeetingState {
        CREATING,
        CREATED,
        HOSTED,
        STOPPED,
        DELETED
    }

    public enum AcceptMode {
        UNKNOWN,
        DEFAULT,
        LOCKED,
        AUTO_ACCEPT
    }

    /**
     * Each code is the int handed to the native control call; only the code matters, not the enum
     * order.
     */
    @SuppressWarnings("unused")
    public enum Action {
        HOST(0x0),
        JOIN(0x1),
        JOIN_WITH_HASH(0x11),
        ACCEPT(0x2),
        DENY(0x3),
        CANCEL(0x4),
        STOP(0x5),
        INVITE(0x6),
        LOCK(0x7),
        AUTOACCEPT(0x8),
        DEFAULT(0x9),
        LIST(0xa);

        public final int code;

        Action(int code) {
            this.code = code;
        }
    }

    public enum MeetingType {
        UNKNOWN,
        ADHOC,
        PERMANENT,
        SCHEDULED
    }

    @Keep
    public static final class DataDetails {
        public final MeetingType type;
        public final String mpid;
        public final String title;
        public final String location;
        public final int startTime;
        public final int endTime;

        @Keep
        public DataDetails(@NonNull String mpid,
                           int type,
                           @NonNull String title,
                           @NonNull String location,
                           int startTime,
                           int endTime) {
            this.mpid = mpid;
            this.title = title;
            this.location = location;
            this.startTime = startTime;
            this.endTime = endTime;
            // Maps the native int: 0 to PERMANENT, 1 to SCHEDULED and 2 to ADHOC. Any other value,
            // say 7 or -1, also becomes PERMANENT, so UNKNOWN is never produced here.
            switch (type) {
                case 0:
                    this.type = MeetingType.PERMANENT;
                    break;
                case 1:
                    this.type = MeetingType.SCHEDULED;
                    break;
                case 2:
                    this.type = MeetingType.ADHOC;
                    break;
                default:
                    this.type = MeetingType.PERMANENT;
            }
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("DataDetails{")
                    .append("mpid='").append(mpid).append('\'')
                    .append(", type=").append(type)
                    .append(", title='").append(title).append('\'')
                    .append(", location='").append(location).append('\'')
                    .append(", startTime=").append(startTime)
                    .append(", endTime=").append(endTime)
                    .append('}')
                    .toString();
        }
    }

    @Keep
    public static final class DataUrl {
        public final String mpid;
        public final String hostUrl;
        public final String attendeeUrl;

        /**
         * All three values may be null; toString then prints the text null between the quotes.
         */
        @Keep
        public DataUrl(@Nullable String mpid,
                       @Nullable String urlOfHost,
                       @Nullable String urlOfAttendee) {
            this.mpid = mpid;
            this.hostUrl = urlOfHost;
            this.attendeeUrl = urlOfAttendee;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("DataUrl{")
                    .append("mpid='").append(mpid).append('\'')
                    .append(", urlOfHost='").append(hostUrl).append('\'')
                    .append(", attendeeUrl='").append(attendeeUrl).append('\'')
                    .append('}')
                    .toString();
        }
    }

    @Keep
    public static final class DataControl {
        public final String mpid;
        public final String uid;
        public final String displayname;

        @Keep
        public DataControl(@NonNull String mpid,
                           @Nullable String uid,
                           @Nullable String displayname) {
            this.mpid = mpid;
            this.uid = uid;
            this.displayname = displayname;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("DataControl{")
                    .append("mpid='").append(mpid).append('\'')
                    .append(", uid='").append(uid).append('\'')
                    .append(", displayname='").append(displayname).append('\'')
                    .append('}')
                    .toString();
        }
    }
}
