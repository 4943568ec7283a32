package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import lib.json.annotation.SerializedName;
import e.a.e.network.EnumAdapters;

@Keep
public final class ArStart {

    /**
     * METRIC is named as the enum adapter's fallback for unrecognised values.
     */
    @EnumAdapters(name = "METRIC")
    public enum Unit {
        @SerializedName(name = "metric")     METRIC,
        @SerializedName(name = "imperial")   IMPERIAL
    };

    @SerializedName(name = "unit")
    private final Unit unit;

    private ArStart(Unit unit) {
        this.unit = unit;
    }

    /**
     * A unit absent from the JSON is treated as METRIC.
     */
    public Unit unit() {
        return unit == null ? Unit.METRIC : unit;
    }
}
