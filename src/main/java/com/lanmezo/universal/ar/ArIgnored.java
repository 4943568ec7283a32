/*
 * Offers five prebuilt reason payloads, one per Reason value. Because the constructor is private,
 * no code outside this class can build another one, so callers pick a constant and call toJson()
 * to get its serialized form.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;
import app.session.state.JsonMapper;

/**
 * Shared immutable payloads that say why AR was ignored. They serialize as {"reason": "<name>"},
 * using the Json names below.
 */
@Keep
public final class ArIgnored {

    public enum Reason {
        @Json(name = "unknown")       UNKNOWN,
        @Json(name = "unsupported")   UNSUPPORTED,
        @Json(name = "cameraOff")     CAMERA_OFF,
        @Json(name = "cameraSource")  CAMERA_SOURCE,
        @Json(name = "background")    BACKGROUND
    }

    public static final ArIgnored UNKNOWN = new ArIgnored(Reason.UNKNOWN);
    public static final ArIgnored UNSUPPORTED = new ArIgnored(Reason.UNSUPPORTED);
    public static final ArIgnored CAMERA_OFF = new ArIgnored(Reason.CAMERA_OFF);
    public static final ArIgnored CAMERA_SOURCE = new ArIgnored(Reason.CAMERA_SOURCE);
    public static final ArIgnored BACKGROUND = new ArIgnored(Reason.BACKGROUND);

    @Json(name = "reason")
    private final Reason reason;

    private ArIgnored(Reason reason) {
        this.reason = reason;
    }

    /**
     * Serializes through JsonMapper with this class as the type, so field and enum names follow
     * the Json annotations: CAMERA_SOURCE.toJson() yields the reason "cameraSource", not
     * "CAMERA_SOURCE".
     */
    public String toJson() {
        return JsonMapper.toJson(ArIgnored.class, this);
    }
}
