/*
 * Immutable AR tracking status: whether tracking is active plus a reason, serialized as "tracking"
 * and "reason", with reasons in snake_case such as "insufficient_light".
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

@Keep
public class ArTracking {

    public enum Reason {
        @Json(name = "insufficient_light")        INSUFFICIENT_LIGHT,
        @Json(name = "insufficient_features")     INSUFFICIENT_FEATURES,
        @Json(name = "excessive_motion")          EXCESSIVE_MOTION
    }

    @Json(name = "tracking")
    public final boolean tracking;

    @Json(name = "reason")
    public final Reason reason;

    public ArTracking(boolean tracking, Reason reason) {
        this.tracking = tracking;
        this.reason = reason;
    }
}
