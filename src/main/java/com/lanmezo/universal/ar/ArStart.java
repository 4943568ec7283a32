/*
 * Holds the unit requested when AR starts; with only a private constructor, instances come from
 * reflective construction such as JSON decoding.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;
import e.a.e.network.EnumAdapters;

@Keep
public final class ArStart {

    @EnumAdapters(name = "METRIC")
    public enum Unit {
        @Json(name = "metric")     METRIC,
        @Json(name = "imperial")   IMPERIAL
    };

    @Json(name = "unit")
    private final Unit unit;

    private ArStart(Unit unit) {
        this.unit = unit;
    }

    /**
     * A payload without "unit" leaves the field null, which is read as METRIC.
     */
    public Unit unit() {
        return unit == null ? Unit.METRIC : unit;
    }
}
