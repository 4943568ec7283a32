package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import lib.json.annotation.SerializedName;
import app.session.state.JsonMapper;

/**
 * Shared immutable payloads that say why AR was ignored. They serialize as {"reason": "<name>"},
 * using the SerializedName values below.
 */
@Keep
public final class ArIgnored {

    public enum Reason {
        @SerializedName(name = "unknown")       UNKNOWN,
        @SerializedName(name = "unsupported")   UNSUPPORTED,
        @SerializedName(name = "cameraOff")     CAMERA_OFF,
        @SerializedName(name = "cameraSource")  CAMERA_SOURCE,
        @SerializedName(name = "background")    BACKGROUND
    }

    /**
     * The constructor is private, so these constants are the only instances.
     */
    public static final ArIgnored UNKNOWN = new ArIgnored(Reason.UNKNOWN);
    public static final ArIgnored UNSUPPORTED = new ArIgnored(Reason.UNSUPPORTED);
    public static final ArIgnored CAMERA_OFF = new ArIgnored(Reason.CAMERA_OFF);
    public static final ArIgnored CAMERA_SOURCE = new ArIgnored(Reason.CAMERA_SOURCE);
    public static final ArIgnored BACKGROUND = new ArIgnored(Reason.BACKGROUND);

    @SerializedName(name = "reason")
    private final Reason reason;

    private ArIgnored(Reason reason) {
        this.reason = reason;
    }

    public String toJson() {
        return JsonMapper.toJson(ArIgnored.class, this);
    }
}
