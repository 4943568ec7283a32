package com.lanmezo.universal.internal.model;

import androidx.annotation.Keep;

import com.lanmezo.universal.scenario.Scenario;

import java.util.LinkedList;
import java.util.Locale;

import app.call2.DataChannel;

import net.midanex.sdk.Rtcc;

/** Message codes for data channel.
 */
@Keep
public enum DataChannelAction {

    /** Action for pointer. */
    POINTER("RTCCPTR", "%04X%04X"),
    /** Action for draw. */
    DRAW("RTCCDRAW", "%04X%04X"),
    /** Action for drop. */
    DROP("RTCCDROP", "%04X%04X"),
    /** Action for pointer, extended format. */
    POINTER2("RTCCPTR", "%04X%04X|%02X|%02X"),
    /** Action for draw, extended format. */
    DRAW2("RTCCDRAW", "%04X%04X|%02X|%02X"),
    /** Action for drop, extended format. */
    DROP2("RTCCDROP", "%04X%04X|%02X|%02X"),
    /** Action for erase. */
    ERASE("RTCCERASE"),
    /** Action for torch availability. */
    TORCH_AVAILABLE("RTCCTORCHAVAILABLE"),
    /** Action for torch unavailability. */
    TORCH_UNAVAILABLE("RTCCTORCHUNAVAILABLE"),
    /** Action for torch start. */
    START_LIGHT("RTCCSTARTLIGHT"),
    /** Action for torch started. */
    STARTED_LIGHT("RTCCSTARTEDLIGHT"),
    /** Action for torch stop. */
    STOP_LIGHT("RTCCSTOPLIGHT"),
    /** Action for torch stopped. */
    STOPPED_LIGHT("RTCCSTOPPEDLIGHT"),
    /** Action for mute start. */
    START_MUTE("RTCCSTARTMUTE"),
    /** Action for mute started. */
    STARTED_MUTE("RTCCSTARTEDMUTE"),
    /** Action for mute stop. */
    STOP_MUTE("RTCCSTOPMUTE", "%s"),
    /** Action for mute stopped. */
    STOPPED_MUTE("RTCCSTOPPEDMUTE"),
    /** Action for sound change to speaker. */
    CHANGED_SOUND_TO_SPEAKER("RTCCLOUDSPEAKER"),
    /** Action for sound change to headset. */
    CHANGED_SOUND_TO_HEADSET("RTCCEARSPEAKER"),
    /** Action for hold start. */
    START_HOLD("RTCCSTARTHOLD"),
    /** Action for hold started. */
    STARTED_HOLD("RTCCSTARTEDHOLD"),
    /** Action for hold stop. */
    STOP_HOLD("RTCCSTOPHOLD"),
    /** Action for hold stopped. */
    STOPPED_HOLD("RTCCSTOPPEDHOLD"),
    /** Action for camera start. */
    START_CAMERA("RTCCSTARTCAMERA"),
    /** Action for camera started. */
    STARTED_CAMERA("RTCCSTARTEDCAMERA"),
    /** Action for camera stop. */
    STOP_CAMERA("RTCCSTOPCAMERA"),
    /** Action for camera stopped. */
    STOPPED_CAMERA("RTCCSTOPPEDCAMERA"),
    /** Action for camera set front. */
    SET_CAMERA_FRONT("RTCCSETCAMERAFRONT"),
    /** Action for camera setted front. */
    SETTED_CAMERA_FRONT("RTCCSETTEDCAMERAFRONT"),
    /** Action for camera set rear. */
    SET_CAMERA_REAR("RTCCSETCAMERAREAR"),
    /** Action for camera setted rear. */
    SETTED_CAMERA_REAR("RTCCSETTEDCAMERAREAR"),
    /** Action for camera zoom. */
    ZOOM_CAMERA("RTCCZOOMCAMERA", "%04X"),
    /** Action for camera zoomed. */
    ZOOMED_CAMERA("RTCCZOOMEDCAMERA", "%04X"),
    /** Action for camera focus. */
    FOCUS("RTCCFOCUS"),
    /** Action for location start. */
    START_LOCATION("RTCCSTARTLOCATION"),
    /** Action for location. */
    LOCATION("RTCCLOCATION", "%.6f:%.6f|%s|%d"),
    /** Action for location stop. */
    STOP_LOCATION("RTCCSTOPLOCATION"),
    /** Action for location accept popup. */
    LOCATION_POPUP_ACCEPT("RTCCMSGLOCATION12"),
    /** Action for location deny popup. */
    LOCATION_POPUP_DENY("RTCCMSGLOCATION11"),
    /** Action for location services enter. */
    LOCATION_SERVICES_ENTER("RTCCMSGLOCATION20"),
    /** Action for location services accepted. */
    LOCATION_SERVICES_ACCEPT("RTCCMSGLOCATION22"),
    /** Action for location services denied. */
    LOCATION_SERVICES_DENY("RTCCMSGLOCATION21"),
    /** Action for screencast start. */
    START_SCREENCAST("RTCCSTARTSCREENCAST"),
    /** Action for screencast enter. */
    SCREENCAST_ENTER("RTCCSCREENCAST0"),
    /** Action for screencast accept popup. */
    SCREENCAST_ACCEPT("RTCCSCREENCAST2"),
    /** Action for screencast deny popup. */
    SCREENCAST_DENY("RTCCSCREENCAST1"),
    /** Action for screencast started. */
    STARTED_SCREENCAST("RTCCSTARTEDSCREENCAST"),
    /** Action for screencast stop. */
    STOP_SCREENCAST("RTCCSTOPSCREENCAST"),
    /** Action for screencast stopped. */
    STOPPED_SCREENCAST("RTCCSTOPPEDSCREENCAST"),
    /** Action for snapshot start. */
    START_SNAPSHOT("RTCCSTARTSNAPSHOT"),
    /** Action for snapshot started. */
    STARTED_SNAPSHOT("RTCCSTARTEDSNAPSHOT"),
    /** Action for snapshot. */
    SNAPSHOT("RTCCSNAPSHOT"),
    /** Action for snapshot stop. */
    STOP_SNAPSHOT("RTCCSTOPSNAPSHOT"),
    /** Action for snapshot stopped. */
    STOPPED_SNAPSHOT("RTCCSTOPPEDSNAPSHOT"),
    /** Action for collimator start. */
    START_COLLIMATOR("RTCCSTARTCOLLIMATOR"),
    /** Action for collimator started. */
    STARTED_COLLIMATOR("RTCCSTARTEDCOLLIMATOR"),
    /** Action for collimator stop. */
    STOP_COLLIMATOR("RTCCSTOPCOLLIMATOR"),
    /** Action for collimator stopped. */
    STOPPED_COLLIMATOR("RTCCSTOPPEDCOLLIMATOR"),
    /** Action for ocr. */
    OCR("RTCCOCR", "%s"),
    /** Action for ocr succeed. */
    OCR_SUCCESS("RTCCOCRSUCCESS"),
    /** Action for ocr error. */
    OCR_ERROR("RTCCOCRERROR"),
    /** Action for get ip adress. */
    GET_IP_ADDRESS("RTCCGETIP"),
    /** Action for ip adress. */
    IP_ADDRESS("RTCCIP", "%s"),
    /** Action for fetch device properties. */
    GET_PROPERTIES("RTCCGETPROPERTIES"),
    /** Action for device properties. */
    PROPERTIES("RTCCPROPERTIES", "%s"),
    /** Action for fetch device state. */
    GET_STATE("RTCCGETSTATE"),
    /** Action for device state. */
    STATE("RTCCSTATE", "%s"),
    /** Action for fetch device status. */
    GET_DEVICE_STATUS("RTCCGETSTATUS"),
    /** Action for device status. */
    DEVICE_STATUS("RTCCSTATUS", "%s"),
    /** Action for take picture start. */
    START_PICTURE("RTCCSTARTPICTURE"),
    /** Action for take picture started. */
    STARTED_PICTURE("RTCCSTARTEDPICTURE"),
    /** Action for select media. */
    SELECT_MEDIA("RTCCSELECTMEDIA"),
    /** Action for select media in progress. */
    SELECTING_MEDIA("RTCCSELECTINGMEDIA"),
    /** Action for select media cancelled. */
    CANCELLED_MEDIA("RTCCCANCELLEDMEDIA"),
    /** Action for select photo. */
    SELECT_PHOTO("RTCCSELECTPHOTO"),
    /** Action for select photo in progress. */
    SELECTING_PHOTO("RTCCSELECTINGPHOTO"),
    /** Action for select photo selected. */
    SELECTED_PHOTO("RTCCSELECTEDPHOTO"),
    /** Action for select photo cancelled. */
    CANCELLED_PHOTO("RTCCCANCELLEDPHOTO"),
    /** Action for select picture. */
    SELECT_PICTURE("RTCCSELECTPICTURE"),
    /** Action for select picture in progress. */
    SELECTING_PICTURE("RTCCSELECTINGPICTURE"),
    /** Action for select picture selected. */
    SELECTED_PICTURE("RTCCSELECTEDPICTURE"),
    /** Action for select picture cancelled. */
    CANCELLED_PICTURE("RTCCCANCELLEDPICTURE"),
    /** Action for stop picture. */
    STOP_PICTURE("RTCCSTOPPICTURE"),
    /** Action for picture stopped. */
    STOPPED_PICTURE("RTCCSTOPPEDPICTURE"),
    /** Action for select video. */
    SELECT_VIDEO("RTCCSELECTVIDEO"),
    /** Action for select video in progress. */
    SELECTING_VIDEO("RTCCSELECTINGVIDEO"),
    /** Action for select video selected. */
    SELECTED_VIDEO("RTCCSELECTEDVIDEO"),
    /** Action for select video cancelled. */
    CANCELLED_VIDEO("RTCCCANCELLEDVIDEO"),
    /** Action for seek player. */
    SEEK_PLAYER("RTCCSEEKPLAYER", "%d"),
    /** Action for play started. */
    STARTED_PLAYER("RTCCSTARTEDPLAYER"),
    /** Action for play stop. */
    STOP_PLAYER("RTCCSTOPPLAYER"),
    /** Action for play stopped. */
    STOPPED_PLAYER("RTCCSTOPPEDPLAYER"),
    /** Action for play resume. */
    RESUME_PLAYER("RTCCRESUMEPLAYER"),
    /** Action for play resumed. */
    RESUMED_PLAYER("RTCCRESUMEDPLAYER"),
    /** Action for play pause. */
    PAUSE_PLAYER("RTCCPAUSEPLAYER"),
    /** Action for play paused. */
    PAUSED_PLAYER("RTCCPAUSEDPLAYER"),
    /** Action for start mediashare. */
    START_SHARE("RTCCSTARTSHARE", "%s"),
    /** Action for mediashare started. */
    STARTED_SHARE("RTCCSTARTEDSHARE"),
    /** Action for mediashare stop. */
    STOP_SHARE("RTCCSTOPSHARE"),
    /** Action for mediashare stopped. */
    STOPPED_SHARE("RTCCSTOPPEDSHARE"),
    /** Action for mediashare proposition. */
    PROPOSITION("RTCCPROPOSITION", "%s"),
    /** Action for chat message. */
    MESSAGING("RTCCMSGCHAT", "%s"),
    /** Action for usb camera enable. */
    USB_CAMERA_ENABLE("RTCCUSBCAMERAENABLE"),
    /** Action for usb camera enabled. */
    USB_CAMERA_ENABLED("RTCCUSBCAMERAENABLED"),
    /** Action for usb camera disable. */
    USB_CAMERA_DISABLE("RTCCUSBCAMERADISABLE"),
    /** Action for usb camera disabled. */
    USB_CAMERA_DISABLED("RTCCUSBCAMERADISABLED"),
    /** Action for AR start. */
    AR_START("RTCC_AR_START", "%s"),
    /** Action for AR start ignored. */
    AR_START_IGNORED("RTCC_AR_START_IGNORED", "%s"),
    /** Action for AR started. */
    AR_STARTED("RTCC_AR_STARTED"),
    /** Action for AR stop. */
    AR_STOP("RTCC_AR_STOP"),
    /** Action for AR stopped. */
    AR_STOPPED("RTCC_AR_STOPPED"),
    /** Action for AR popup. */
    AR_POPUP("RTCC_AR_POPUP", "%s"),
    /** Action for AR tracking. */
    AR_TRACKING("RTCC_AR_TRACKING", "%s"),
    /** Action for AR anchors. */
    AR_ANCHORS("RTCC_AR_ANCHORS", "%s"),
    /** Action for AR undo. */
    AR_UNDO("RTCC_AR_UNDO"),
    /** Action for AR reset. */
    AR_RESET("RTCC_AR_RESET"),
    /** Action for AR save. */
    AR_SAVE("RTCC_AR_SAVE"),
    /** Action for AR saved. */
    AR_SAVED("RTCC_AR_SAVED","%s"),
    /** Action for UHD save. */
    UHD_SAVE("RTCC_UHD_SAVE"),
    /** Action for UHD saved. */
    UHD_SAVED("RTCC_UHD_SAVED","%s"),
    /** Action for UHD failed. */
    UHD_FAILED("RTCC_UHD_FAILED","%s"),
    /** Action for UHD assign. */
    UHD_ASSIGN("RTCC_UHD_ASSIGN","%s"),
    /** Action for UHD assigned. */
    UHD_ASSIGNED("RTCC_UHD_ASSIGNED","%s"),
    /** Action for UHD delete. */
    UHD_DELETE("RTCC_UHD_DELETE","%s"),
    /** Action for UHD deleted. */
    UHD_DELETED("RTCC_UHD_DELETED","%s"),
    /** Action for live QR start. */
    LIVE_QR_START("RTCC_LIVE_QR_START"),
    /** Action for live QR started. */
    LIVE_QR_STARTED("RTCC_LIVE_QR_STARTED"),
    /** Action for live QR detected. */
    LIVE_QR_DETECTED("RTCC_LIVE_QR_DETECTED","%s"),
    /** Action for live QR stop. */
    LIVE_QR_STOP("RTCC_LIVE_QR_STOP"),
    /** Action for live QR stopped. */
    LIVE_QR_STOPPED("RTCC_LIVE_QR_STOPPED"),
    /** Action for capabilities request. */
    CAPABILITIES_REQUEST("RTCC_CAPABILITIES_REQUEST", "%s"),
    /** Action for capabilities response. */
    CAPABILITIES_RESPONSE("RTCC_CAPABILITIES_RESPONSE", "%s"),
    /** Action for capabilities update. */
    CAPABILITIES_UPDATE("RTCC_CAPABILITIES_UPDATE","%s"),
    /** Action for capabilities cancel. */
    CAPABILITIES_CANCEL("RTCC_CAPABILITIES_CANCEL","%s"),
    /** Action for switch request. */
    SWITCH_REQUEST("RTCC_SWITCH_REQUEST","%s"),
    /** Action for switch accept. */
    SWITCH_ACCEPT("RTCC_SWITCH_ACCEPT","%s"),
    /** Action for switch decline. */
    SWITCH_DECLINE("RTCC_SWITCH_DECLINE","%s"),
    /** Action for switch cancel. */
    SWITCH_CANCEL("RTCC_SWITCH_CANCEL","%s"),
    /** Action for switched. */
    SWITCH_ACK("RTCC_SWITCHED","%s"),
    /** Action for annotation request. */
    ANNOTATION_REQUEST("RTCC_ANNOTATION_REQUEST","%s"),
    /** Action for video annotation. */
    VIDEO_ANNOTATION("@","%s");

    /**
     * The list is checked in insertion order, and the first prefix that fits the message is used.
     */
    private static final LinkedList<byte[]> prefixes = new LinkedList<>();

    private static boolean checkPrefix(byte[] message, byte[] markup) {
        // The message must be strictly longer than the markup, so a bare "RTCC" or "@" is
        // rejected. An "@" annotation therefore needs at least one byte after the marker.
        if(message.length <= markup.length) {
            return false;
        }
        for (int i = 0; i < markup.length; i++) {
            if(markup[i] != message[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the shared list entry itself rather than a copy. Returns null when no prefix fits.
     */
    private static byte[] findPrefix(byte[] message) {
        for(byte[] markup : prefixes) {
            if(checkPrefix(message, markup)) {
                return markup;
            }
        }
        return null;
    }

    static {
        // "RTCC" is listed before "@". A message is checked against "@" only if "RTCC" does not
        // fit.
        prefixes.add("RTCC".getBytes());
        prefixes.add("@".getBytes());
    }

    /** Receives the parameter part of a parsed message. */
    public static final class ParameterHolder {
        /**
         * Set by the parsing methods. It is null for actions without a parameter, and otherwise
         * holds the text after the code, which can be empty.
         */
        public String value;
    }

    /**
     * Byte form of the prefix that outOfBandValueOf requires before it compares any action code.
     */
    private static final byte[] RTCC_PREFIX = "RTCC".getBytes();

    /**
     * Parses only messages that begin with "RTCC". Unlike valueOf, the "@" prefix is not accepted
     * here. Returns null for null, short or unknown input. On a match it writes into the holder,
     * so the holder must be non-null.
     */
    public static DataChannelAction outOfBandValueOf(byte[] message, ParameterHolder parameter) {
        if (message == null || message.length <= RTCC_PREFIX.length) {
            return null;
        }
        for (int i = 0; i < RTCC_PREFIX.length; i++) {
            if (RTCC_PREFIX[i] != message[i]) {
                return null;
            }
        }
        int len = message.length;
        DataChannelAction found = null;
        DataChannelAction[] actions = values();
        int n = actions.length;
        for (int i = 0; i < n; i++) {
            DataChannelAction action = actions[i];
            boolean single = action.parameter == null;
            // Actions without a parameter match only when the whole message equals their code.
            // Actions with a parameter match any message that starts with their code. The longest
            // matching code wins, and among codes of equal length the first in declaration order.
            // POINTER and POINTER2 share the code "RTCCPTR", so parsing always reports the earlier
            // constant, and new constants must be placed with this order in mind.
            if(!(single && len != action.baseBytes.length) && startWith(message, action.baseBytes)
                    && (found == null || action.baseBytes.length > found.baseBytes.length)) {
                if (single) {
                    // A null value tells the caller this action carries no parameter. It also
                    // clears any value left from an earlier parse that reused the same holder.
                    parameter.value = null;
                } else {
                    // The parameter is every byte after the code, decoded with the platform
                    // default charset. For example, "RTCCOCRabc" gives "abc". A message that is
                    // exactly the code gives an empty string, not null.
                    parameter.value = new String(message, action.baseBytes.length
                            , message.length - action.baseBytes.length);
                }
                found = action;
            }
        }
        return found;
    }

    /**
     * Accepts any prefix in the prefixes list and then applies the same matching rules as
     * outOfBandValueOf. Returns null when the message is null, too short, or matches no action.
     */
    public static DataChannelAction valueOf(byte[] message, ParameterHolder parameter) {
        if (message == null) {
            return null;
        }
        byte[] prefix = findPrefix(message);
        if(prefix == null) {
            return null;
        }
        int len = message.length;
        DataChannelAction found = null;
        DataChannelAction[] actions = values();
        int n = actions.length;
        for (int i = 0; i < n; i++) {
            DataChannelAction action = actions[i];
            boolean single = action.parameter == null;
            if(!(single && len != action.baseBytes.length) && startWith(message, action.baseBytes)
                    && (found == null || action.baseBytes.length > found.baseBytes.length)) {
                if (single) {
                    parameter.value = null;
                } else {
                    parameter.value = new String(message, action.baseBytes.length
                            , message.length - action.baseBytes.length);
                }
                found = action;
            }
        }
        return found;
    }

    private static boolean startWith(byte[] message, byte[] markup) {
        if (message == null || markup == null) {
            return false;
        }
        int len = message.length;
        int len2 = markup.length;
        if (len < len2) {
            return false;
        }
        // Comparison starts at the first byte, so a code that does not begin with the shared
        // prefix, such as VIDEO_ANNOTATION under "RTCC", never matches.
        for (int i = 0; i < len2; i++) {
            if (message[i] != markup[i]) {
                return false;
            }
        }
        return true;
    }

    private final byte[] baseBytes;
    /**
     * Null marks an action that is sent and parsed as its bare code. When non-null, it holds the
     * code followed by the format pattern for the arguments.
     */
    private final String parameter;

    DataChannelAction(String data) {
        // Codes are converted with the platform default charset. Parsing compares against these
        // bytes, so sender and receiver must encode codes the same way.
        this.baseBytes = data.getBytes();
        this.parameter = null;
    }

    DataChannelAction(String data, String parameter) {
        this.baseBytes = data.getBytes();
        // The stored format includes the code, so the formatted output is the complete message.
        // For example, POINTER.send(10, 20) formats "RTCCPTR%04X%04X" into "RTCCPTR000A0014".
        this.parameter = data + parameter;
    }

    /**
     * Any exception thrown while sending, including a call on a null channel, is printed and
     * reported as false, so callers see a single failure signal.
     */
    private static boolean safeSend(DataChannel dataChannel, byte[] bytes) {
        try {
            return dataChannel.sendInBand(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean send() {
        // While Scenario.verbose is set, nothing is sent and false is returned, the same result as
        // a failed send.
        if(Scenario.verbose) {
            return false;
        }
        // The channel is taken from Rtcc.instance() at call time, so the action goes to whichever
        // channel is current when send is called.
        return safeSend(Rtcc.instance().dataChannel(), baseBytes);
    }

    public boolean send(DataChannel dataChannel) {
        if(Scenario.verbose) {
            return false;
        }
        // A null channel returns false without attempting a send.
        return dataChannel != null && safeSend(dataChannel, baseBytes);
    }

    public boolean send(Object... params) {
        boolean force;
        // Only these five actions are still sent when Scenario.verbose is set, and only through
        // this overload. The other send methods drop every action in that mode.
        switch (name()) {
            case "CAPABILITIES_RESPONSE":
            case "CAPABILITIES_UPDATE":
            case "SWITCH_ACCEPT":
            case "SWITCH_DECLINE":
            case "MESSAGING":
                force = true;
                break;
            default:
                force = false;
                break;
        }
        if(Scenario.verbose && !force) {
            return false;
        }
        // Locale.US keeps the output the same on every device. For example, LOCATION formats 48.5
        // as "48.500000" with a dot, regardless of the device language.
        byte[] bytes = String.format(Locale.US, parameter, params).getBytes();
        return safeSend(Rtcc.instance().dataChannel(), bytes);
    }

    /**
     * Unlike send(Object...), this overload has no verbose exception and drops every action while
     * Scenario.verbose is set.
     */
    public boolean send(DataChannel dataChannel, Object... params) {
        if(Scenario.verbose) {
            return false;
        }
        // Arguments must match the pattern given to the constructor. Actions built without a
        // pattern have a null format here.
        byte[] bytes = String.format(Locale.US, parameter, params).getBytes();
        return dataChannel != null && safeSend(dataChannel, bytes);
    }
}
