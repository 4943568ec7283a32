/*
 * Fallback setting: no SVGs, centred hot point, 100 by 100, no period.
 */
package app.settings;

import java.util.Collections;
import java.util.List;

public final class SettingDefaults {

    public static final Setting DEFAULT = new Setting((List) Collections.emptyList(), 0.5F, 0.5F, 100, 100, null);
}
