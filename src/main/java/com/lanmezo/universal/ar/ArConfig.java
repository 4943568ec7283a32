package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import lib.universal.core.ar.ArUnit;

@Keep
public class ArConfig {

    public final ArUnit unit;

    private ArConfig(ArUnit unit) {
        this.unit = unit;
    }

    /**
     * A null ArStart, or any unit other than IMPERIAL, yields METRIC.
     */
    public static ArConfig with(ArStart arStart) {
        ArUnit arUnit = ArUnit.METRIC;
        if (arStart != null) {
            // ArStart.unit() never returns null, so the switch cannot throw on a missing unit.
            switch (arStart.unit()) {
                case IMPERIAL:
                    arUnit = ArUnit.IMPERIAL;
                    break;
            }
        }
        return new ArConfig(arUnit);
    }
}
