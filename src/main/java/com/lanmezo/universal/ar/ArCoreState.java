package com.lanmezo.universal.ar;

import android.os.Build;

import androidx.annotation.Keep;

import lib.json.annotation.SerializedName;
import app.call.Universal;

@Keep
public enum ArCoreState {
    @SerializedName(name = "unknown")       UNKNOWN,
    @SerializedName(name = "unsupported")   UNSUPPORTED,
    @SerializedName(name = "install")       INSTALL,
    @SerializedName(name = "update")        UPDATE,
    @SerializedName(name = "ready")         READY;

    public static ArCoreState get() {
        // Devices below Android N are always reported as UNSUPPORTED without asking the call
        // overlay.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return UNSUPPORTED;
        }
        // Requires Universal.instance and its call overlay to be initialised.
        return Universal.instance.callOverlay.getArCoreState();
    }
}
