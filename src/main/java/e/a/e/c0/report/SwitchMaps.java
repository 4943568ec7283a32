/*
 * Builds three static lookup tables when the class is first loaded, for switch code over
 * CallButton, Call.CallStatus and UsecaseBuilder.Role. Each slot holds a case number. Every store
 * sits in its own try block that catches NoSuchFieldError, so if a referenced enum constant is
 * missing at run time, that one slot keeps the default 0 and the rest of the table is still
 * filled.
 */
package e.a.e.c0.report;

import app.session.state.UsecaseBuilder;
import com.lanmezo.universal.internal.view.CallButton;

import net.midanex.sdk.Call;

/**
 * Switch lookup tables for CallButton, Call.CallStatus and UsecaseBuilder.Role.
 */
public class SwitchMaps {
    /**
     * 18 slots; each written slot holds a case number from 1 to 17, and a slot that is never
     * written reads 0.
     */
    public static final int[] $SwitchMap$com$lanmezo$universal$internal$view$CallButton;
    /**
     * Table for Call.CallStatus, filled in the second part of the static block.
     */
    public static final int[] $SwitchMap$net$midanex$sdk$Call$f_2;
    /**
     * Sized and filled after UsecaseBuilder.Role.values(), so it serves that enum.
     */
    public static final int[] $SwitchMap$app$sdk$core$session$UsecaseBuilder$Type;

    static {
        // values() is called only to initialise the CallButton enum class before any constant is
        // read; the returned array is discarded.
        CallButton.values();
        $SwitchMap$com$lanmezo$universal$internal$view$CallButton = new int[18];
        try {
            // Only the read matters and the local is never used: if MICRO is absent, the read
            // throws NoSuchFieldError and the store below is skipped.
            CallButton button = CallButton.MICRO;
            // Case numbers start at 1, so no filled slot can be mistaken for the 0 of a slot that
            // was never written.
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[0] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.VIDEO;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[1] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.VIDEO_SOURCE;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[2] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.AUDIO_SOURCE;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[3] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.VIDEO_PAUSE_RESUME;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[4] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.SHARE_MEDIA;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[5] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.FLASH;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[6] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.ERASE;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[7] = 8;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.SHARE_STOP;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[8] = 9;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.RECORDING_PAUSE_RESUME;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[9] = 10;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.SHARE_PHOTO;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[10] = 11;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.SHARE_PICTURE;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[11] = 12;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.GEOLOCATION;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[12] = 13;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.SAVE_MEDIA;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[13] = 14;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.SNAPSHOT;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[14] = 15;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.SCREENCAST;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[15] = 16;
        } catch (NoSuchFieldError ignored) {}
        try {
            CallButton button = CallButton.HANGUP;
            $SwitchMap$com$lanmezo$universal$internal$view$CallButton[17] = 17;
        } catch (NoSuchFieldError ignored) {}
        // Initialises the Call.CallStatus enum class before its table is built, just as for
        // CallButton.
        Call.CallStatus.values();
        // Five slots; the blocks below write 1 to 5 into slots 0 to 4 in order.
        $SwitchMap$net$midanex$sdk$Call$f_2 = new int[5];
        try {
            $SwitchMap$net$midanex$sdk$Call$f_2[0] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$net$midanex$sdk$Call$f_2[1] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$net$midanex$sdk$Call$f_2[2] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$net$midanex$sdk$Call$f_2[3] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$net$midanex$sdk$Call$f_2[4] = 5;
        } catch (NoSuchFieldError ignored) {}
        // Initialises the UsecaseBuilder.Role enum class before its table is built, just as for
        // the two tables above.
        UsecaseBuilder.Role.values();
        // Three slots, one for each ordinal 0 to 2 of UsecaseBuilder.Role.
        $SwitchMap$app$sdk$core$session$UsecaseBuilder$Type = new int[3];
        // Slots 0, 1 and 2 get case numbers 1, 2 and 3.
        try {
            $SwitchMap$app$sdk$core$session$UsecaseBuilder$Type[0] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$app$sdk$core$session$UsecaseBuilder$Type[1] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$app$sdk$core$session$UsecaseBuilder$Type[2] = 3;
        } catch (NoSuchFieldError ignored) {}
    }
}
