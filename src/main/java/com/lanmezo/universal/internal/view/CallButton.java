/*
 * Lists the buttons a call bar can show, each with a text key and an icon. Buttons can be read
 * back from their key or from a comma-separated list of ordinals, and inflate creates the view
 * that reports clicks to its bar.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;

import androidx.annotation.Keep;

import io.xoi.visionlive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Buttons of the call bars. The order is fixed: usecases store buttons as ordinals and the switch
 * tables index this enum by position.
 */
@Keep
public enum CallButton {
    /**
     * Ordinals run from 0 for MICRO to 17 for HANGUP. Adding a value changes the meaning of stored
     * lists unless it goes at the end.
     */
    MICRO("micro", R.drawable.universal_ic_call_micro),
    VIDEO("video", R.drawable.universal_ic_call_video),
    VIDEO_SOURCE("video-source", R.drawable.universal_ic_call_video_source),
    AUDIO_SOURCE("audio-source", R.drawable.universal_ic_call_audio_source),
    VIDEO_PAUSE_RESUME("video-pause-resume", R.drawable.universal_ic_call_video_pause),
    SHARE_MEDIA("share-media", R.drawable.universal_ic_call_share_media),
    FLASH("flash", R.drawable.universal_ic_call_flash),
    ERASE("erase", R.drawable.universal_ic_call_erase),
    SHARE_STOP("share-stop", R.drawable.universal_ic_call_share_stop),
    RECORDING_PAUSE_RESUME("recording-pause-resume", R.drawable.universal_ic_call_recording),
    SHARE_PHOTO("share-photo", R.drawable.universal_ic_call_share_photo),
    SHARE_PICTURE("share-picture", R.drawable.universal_ic_call_share_picture),
    GEOLOCATION("geolocation", R.drawable.universal_ic_call_geolocation),
    SAVE_MEDIA("save-media", R.drawable.universal_ic_call_save_media),
    SNAPSHOT("snapshot", R.drawable.universal_ic_call_snapshot),
    SCREENCAST("screencast", R.drawable.universal_ic_call_screencast),
    MESSAGES("messages", R.drawable.universal_ic_call_messages),
    HANGUP("hangup", R.drawable.universal_ic_call_hangup);

    /**
     * Ends each ordinal in a stored button list, e.g. "0,1,17".
     */
    public static final String SEPARATOR = ",";

    public final String key;
    public final int drawable;

    CallButton(String key, int drawable) {
        this.key = key;
        this.drawable = drawable;
    }

    /**
     * Inflates the button of this type for the bar; clicks go to the bar.
     */
    public CallButtonImageView inflate(Context context, CallButtonBar bar) {
        // The bar is passed as parent only for its layout params; attachToRoot is false, so the
        // caller still adds the button to the bar.
        CallButtonImageView button = (CallButtonImageView) LayoutInflater.from(context).inflate(R.layout.universal_view_call_button, bar, false);
        button.setType(this);
        button.setOnClickListener(bar);
        return button;
    }

    /**
     * Returns the button with this key, or null for an unknown key.
     */
    public static CallButton parse(String key) {
        // Linear search with a case-sensitive match; a null key matches nothing.
        for (CallButton button : values()) {
            if (button.key.equals(key)) {
                return button;
            }
        }
        return null;
    }

    /**
     * Reads a list of ordinals written with SEPARATOR; unknown ordinals are skipped and a null or
     * empty list gives no buttons.
     */
    public static CallButton[] valuesOf(String ordinals) {
        List<CallButton> buttons = new ArrayList<>();
        if (!TextUtils.isEmpty(ordinals)) {
            CallButton[] values = values();
            // Example: " 3, x, 18,1,1" gives AUDIO_SOURCE, VIDEO, VIDEO. Spaces are trimmed, "x"
            // fails to parse, 18 is past HANGUP, and duplicates are kept in order.
            for (String ordinal : ordinals.split(SEPARATOR)) {
                try {
                    int index = Integer.parseInt(ordinal.trim());
                    if (index >= 0 && index < values.length) {
                        buttons.add(values[index]);
                    }
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return buttons.toArray(new CallButton[0]);
    }
}
