/*
 * Lists the AR support states, each serialized under its lowercase JSON name.
 */
package com.lanmezo.universal.ar;

import android.os.Build;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;
import app.call.Universal;

@Keep
public enum ArCoreState {
    @Json(name = "unknown")       UNKNOWN,
    @Json(name = "unsupported")   UNSUPPORTED,
    @Json(name = "install")       INSTALL,
    @Json(name = "update")        UPDATE,
    @Json(name = "ready")         READY;

    /**
     * Below Android 7.0 (API 24) this returns UNSUPPORTED without asking the call overlay;
     * otherwise the overlay held by the Universal singleton decides.
     */
    public static ArCoreState get() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return UNSUPPORTED;
        }
        return Universal.instance.callOverlay.getArCoreState();
    }
}
