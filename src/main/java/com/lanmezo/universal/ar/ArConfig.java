/*
 * Builds an immutable AR configuration holding the measurement unit taken from a start request.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

@Keep
public class ArConfig {

    public final ArStart.Unit unit;

    private ArConfig(ArStart.Unit unit) {
        this.unit = unit;
    }

    /**
     * A null request or any unit other than IMPERIAL gives METRIC; ArStart.unit() already turns a
     * missing unit into METRIC.
     */
    public static ArConfig with(ArStart arStart) {
        ArStart.Unit arUnit = ArStart.Unit.METRIC;
        if (arStart != null) {
            switch (arStart.unit()) {
                case IMPERIAL:
                    arUnit = ArStart.Unit.IMPERIAL;
                    break;
            }
        }
        return new ArConfig(arUnit);
    }
}
