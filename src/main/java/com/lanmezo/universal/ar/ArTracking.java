package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import lib.json.annotation.SerializedName;

/**
 * AR tracking state. The reason field may be null, since the constructor accepts any value.
 */
@Keep
public class ArTracking {

    public enum Reason {
        @SerializedName(name = "insufficient_light")        INSUFFICIENT_LIGHT,
        @SerializedName(name = "insufficient_features")     INSUFFICIENT_FEATURES,
        @SerializedName(name = "excessive_motion")          EXCESSIVE_MOTION
    }

    @SerializedName(name = "tracking")
    public final boolean tracking;

    @SerializedName(name = "reason")
    public final Reason reason;

    public ArTracking(boolean tracking, Reason reason) {
        this.tracking = tracking;
        this.reason = reason;
    }
}
