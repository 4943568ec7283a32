/*
 * Guards SDK entry points. Each state check tests one condition, logs a warning through the
 * caller's logger naming what was expected and what was found, and returns false so the caller can
 * stop without throwing. The size checks limit width times height and log an error instead.
 * Argument exceptions are built here and thrown by the caller, except in notNull, which throws
 * them itself.
 */
package app.util;

import android.content.Context;

import java.util.Arrays;

import app.call2.ConferenceManager;
import app.call2.User;
import net.midanex.sdk.Call;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Rtcc;

/**
 * State and argument checks of the SDK. A state check logs a warning and returns false when it
 * fails; an argument check builds the exception its caller throws.
 */
public final class Preconditions {

    /**
     * Largest video frame, in pixels: the HD 720 profile.
     */
    private static final int MAX_VIDEO_AREA = 1280 * 720;

    /**
     * Largest screenshare frame, in pixels: 1920 x 1080.
     */
    private static final int MAX_SCREENSHARE_AREA = 1920 * 1080;

    private Preconditions() {
    }

    /**
     * When no status is passed, the check always fails, because nothing can be contained in the
     * empty list.
     */
    public static boolean checkRtccStatus(Logger2 log, Rtcc rtcc, Rtcc.Status... expected) {
        if (rtcc == null) {
            log.warn("Precondition: [Rtcc] must not be null");
            return false;
        }
        final Rtcc.Status status = rtcc.status();
        if (!Arrays.asList(expected).contains(status)) {
            log.warn("Precondition: Rtcc must be %s but is [%s]", describe(expected), status);
            return false;
        }
        return true;
    }

    public static boolean checkCallStatus(Logger2 log, Call call, Call.CallStatus... expected) {
        // The existence check runs first, so a null call logs that it must exist rather than
        // logging a status mismatch.
        if (!checkCallExists(log, call)) {
            return false;
        }
        if (!Arrays.asList(expected).contains(call.status)) {
            log.warn("Precondition: The [call] must be %s but is [%s]", describe(expected), call.status);
            return false;
        }
        return true;
    }

    public static boolean checkCallExists(Logger2 log, Call call) {
        if (call == null) {
            log.warn("Precondition: A [call] must exist");
            return false;
        }
        return true;
    }

    public static boolean checkUserStatus(Logger2 log, User user, User.RegistrationState expected) {
        if (user == null) {
            log.warn("Precondition: A [user] must exist");
            return false;
        }
        // Unlike the other state checks, this one compares against exactly one expected state.
        if (user.registrationState != expected) {
            log.warn("Precondition: User must be [%s] but is [%s]", expected, user.registrationState);
            return false;
        }
        return true;
    }

    public static boolean checkStatsCollector(Logger2 log, ConferenceManager statsCollector) {
        if (statsCollector == null) {
            log.warn("Precondition: The [call] must have a [conference]");
            return false;
        }
        return true;
    }

    public static boolean checkMeetingPoint(Logger2 log, MeetingPoint meetingPoint) {
        // meetingPoint itself must not be null; only its mpid is checked.
        if (meetingPoint.mpid == null) {
            log.warn("Precondition: MeetingPoint [mpid] must not be null");
            return false;
        }
        return true;
    }

    public static boolean checkMeetingState(Logger2 log, MeetingPoint meetingPoint, MeetingPoint.MeetingState... expected) {
        // meetingPoint must not be null here either.
        if (!Arrays.asList(expected).contains(meetingPoint.state)) {
            log.warn("Precondition: MeetingPoint status must be %s but is [%s]", describe(expected), meetingPoint.state);
            return false;
        }
        return true;
    }

    public static boolean checkDisconnect(Logger2 log, Rtcc rtcc) {
        // rtcc must not be null; only its user is checked.
        if (rtcc.user() == null) {
            log.warn("Precondition: Rtcc must have a [user] to disconnect");
            return false;
        }
        return true;
    }

    /**
     * Logs every permission the app has not been granted; the caller goes on, and the engine
     * reports the failure when it needs the permission.
     */
    public static void checkPermissions(Logger2 log, Context context, String who, Permission... permissions) {
        for (Permission permission : permissions) {
            if (!permission.isGranted(context)) {
                log.warn("[%s] requires the permission [%s]", who, permission.permission);
            }
        }
    }

    public static boolean checkVideoSize(Logger2 log, int width, int height) {
        return checkSize(log, width, height, MAX_VIDEO_AREA);
    }

    public static boolean checkScreenshareSize(Logger2 log, int width, int height) {
        return checkSize(log, width, height, MAX_SCREENSHARE_AREA);
    }

    private static boolean checkSize(Logger2 log, int width, int height, int maxArea) {
        // The product is computed as a long so it cannot wrap: in int arithmetic 65536 x 65536
        // would give 0 and pass. Example: 1280x720 is 921600 and passes the video check, while
        // 1920x1080 fails it but passes the screenshare check.
        if (width <= 0 || height <= 0 || (long) width * height > maxArea) {
            log.error("[size] must be in range [1 - %d] pixels but is [%dx%d]", maxArea, width, height);
            return false;
        }
        return true;
    }

    public static NullPointerException nullArgument(String message) {
        return new NullPointerException(message);
    }

    public static IllegalArgumentException illegalArgument(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * Returns the value it was given, so a caller can check and assign in one expression.
     */
    public static <T> T notNull(T value, String name) {
        if (value == null) {
            throw nullArgument("[" + name + "] must not be null");
        }
        return value;
    }

    /**
     * Example: {A, B} gives "[A] or [B]", and an empty array gives "".
     */
    private static String describe(Object[] expected) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < expected.length; i++) {
            if (i > 0) text.append(" or ");
            text.append('[').append(expected[i]).append(']');
        }
        return text.toString();
    }
}
