/*
 * Builds five lookup tables, filled once when the class is first loaded, that turn enum constants
 * into small case numbers starting at 1, so a caller can switch on table[value.ordinal()] instead
 * of on the enum itself. Each table is sized to the number of constants in its enum, and any slot
 * that no statement assigns keeps Java's default 0, which matches no numbered case. Each
 * assignment sits in its own try block catching NoSuchFieldError, so a constant missing at run
 * time leaves only that slot at 0 rather than failing the whole static initializer. The arrays are
 * public, static and writable, so every caller shares the same contents.
 */
package com.lanmezo.universal.internal.ui;

import app.call.sharing.ShareType;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.view.CallButton;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

/**
 * Holds only static tables and no instance state, so it is used through the class name and never
 * needs to be constructed.
 */
public class SwitchMaps {

    /* SWITCH TABLE OF DATA ACTION */
    public static final int[] dataChannelActionMap = new int[DataChannelAction.values().length];
    /**
     * Filled by raw position rather than by constant, so CallStatus needs at least five constants,
     * and reordering that enum changes which status gets which number without any change here.
     */
    public static final int[] callStatusMap = new int[Call.CallStatus.values().length];
    /**
     * Also filled by raw position, but not in order: positions 0, 4, 1, 2, 3 receive 1, 2, 3, 4,
     * 5, so the status at position 4 is case 2 and the one at position 1 is case 3.
     */
    public static final int[] rtccStatusMap = new int[Rtcc.Status.values().length];
    /**
     * Filled by raw position 1 to 5, so ShareType needs at least six constants; position 0 is
     * never written and stays 0, so that share type matches no case.
     */
    public static final int[] shareTypeMap = new int[ShareType.values().length];
    /**
     * Filled by constant name, so reordering CallButton keeps each button's number; only a button
     * with no statement below falls back to 0.
     */
    public static final int[] callButtonMap = new int[CallButton.values().length];

    static {
        // One try per entry keeps the failures independent: if STOPPED_PICTURE were absent, only
        // its slot would be skipped and every later assignment would still run.
        try {
            // Case numbers follow the order of these statements, not the enum's ordinals, so
            // STOPPED_PICTURE is case 1 whatever its position in DataChannelAction.
            dataChannelActionMap[DataChannelAction.STOPPED_PICTURE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.START_HOLD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.STARTED_HOLD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.STOP_HOLD.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.STOPPED_HOLD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.START_LIGHT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.STOP_LIGHT.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.START_SHARE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.STOP_SHARE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.START_CAMERA.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.STOP_CAMERA.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.START_PICTURE.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Each constant gets a distinct number, so removing a statement here only sends that
            // action to case 0 and leaves all other numbers as they were.
            dataChannelActionMap[DataChannelAction.STOP_PICTURE.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.SEEK_PLAYER.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.RESUME_PLAYER.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.RESUMED_PLAYER.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.PAUSE_PLAYER.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.PAUSED_PLAYER.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.STOP_PLAYER.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.SELECT_PHOTO.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.SELECT_PICTURE.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.SELECT_VIDEO.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.START_SCREENCAST.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.STOP_SCREENCAST.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.ZOOM_CAMERA.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.ZOOMED_CAMERA.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.SET_CAMERA_FRONT.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.SET_CAMERA_REAR.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.START_LOCATION.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.START_SNAPSHOT.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            // SNAPSHOT sits between START_SNAPSHOT (30) and STOP_SNAPSHOT (32), so its case number
            // 31 is unique within this table.
            dataChannelActionMap[DataChannelAction.SNAPSHOT.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.STOP_SNAPSHOT.ordinal()] = 32;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.START_COLLIMATOR.ordinal()] = 33;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.OCR.ordinal()] = 34;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.STOP_COLLIMATOR.ordinal()] = 35;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.FOCUS.ordinal()] = 36;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.USB_CAMERA_ENABLE.ordinal()] = 37;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.USB_CAMERA_DISABLE.ordinal()] = 38;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.AR_START.ordinal()] = 39;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.UHD_SAVE.ordinal()] = 40;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.UHD_ASSIGN.ordinal()] = 41;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.UHD_DELETE.ordinal()] = 42;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.LIVE_QR_START.ordinal()] = 43;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.LIVE_QR_STOP.ordinal()] = 44;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.START_MUTE.ordinal()] = 45;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.STOP_MUTE.ordinal()] = 46;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.SWITCH_REQUEST.ordinal()] = 47;
        } catch (NoSuchFieldError e) {
        }
        try {
            dataChannelActionMap[DataChannelAction.SWITCH_CANCEL.ordinal()] = 48;
        } catch (NoSuchFieldError e) {
        }
        try {
            // SWITCH_ACK gets 49, the highest number in this table; a DataChannelAction constant
            // with no statement of its own keeps 0 and matches no case.
            dataChannelActionMap[DataChannelAction.SWITCH_ACK.ordinal()] = 49;
        } catch (NoSuchFieldError e) {
        }
        /* SWITCH TABLE OF CALL STATUS */
        try {
            // Positions 0 to 4 map in order to 1 to 5, so the status at ordinal 2 becomes case 3;
            // since no enum field is named here, the outcome rests only on the array length.
            callStatusMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            callStatusMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            callStatusMap[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            callStatusMap[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            callStatusMap[4] = 5;
        } catch (NoSuchFieldError e) {
        }
        /* SWITCH TABLE OF RTCC STATUS */
        try {
            // Worked example: a status whose ordinal is 0 reads rtccStatusMap[0] and gets 1, the
            // first case.
            rtccStatusMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Written second although it targets position 4, so the status at ordinal 4 is case 2
            // while ordinals 1 to 3 become cases 3 to 5 below.
            rtccStatusMap[4] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            rtccStatusMap[1] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            rtccStatusMap[2] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            rtccStatusMap[3] = 5;
        } catch (NoSuchFieldError e) {
        }
        /* SWITCH TABLE OF SHARE TYPE */
        try {
            // The share type at ordinal 2 becomes case 1 and ordinal 3 becomes case 2, while
            // ordinal 1 is given 3 further down.
            shareTypeMap[2] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            shareTypeMap[3] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            shareTypeMap[1] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            shareTypeMap[4] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            shareTypeMap[5] = 5;
        } catch (NoSuchFieldError e) {
        }
        /* SWITCH TABLE OF BUTTONS CONTROLS */
        try {
            // Looked up by constant, so MICRO is case 1 wherever it sits in CallButton.
            callButtonMap[CallButton.MICRO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.VIDEO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            // AUDIO_SOURCE is assigned before VIDEO_SOURCE yet gets the higher number, 4; the
            // numbers come from these literals, not from statement order.
            callButtonMap[CallButton.AUDIO_SOURCE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            // VIDEO_SOURCE gets 3, so together with the line above, cases 3 and 4 are each used
            // once.
            callButtonMap[CallButton.VIDEO_SOURCE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.VIDEO_PAUSE_RESUME.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.SHARE_MEDIA.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.SHARE_PHOTO.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.FLASH.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.ERASE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            // HANGUP is case 10; since each number is used once per table, a case label keyed on
            // 10 reacts to this button alone.
            callButtonMap[CallButton.HANGUP.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.SHARE_STOP.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.SNAPSHOT.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.RECORDING_PAUSE_RESUME.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.SCREENCAST.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.MESSAGES.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.SHARE_PICTURE.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            callButtonMap[CallButton.GEOLOCATION.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            // SAVE_MEDIA gets 18, the highest button number; a CallButton constant with no
            // statement in this list keeps 0.
            callButtonMap[CallButton.SAVE_MEDIA.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
    }

}
