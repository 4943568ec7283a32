/*
 * Turns the fetched settings payload into a list of Setting values, one per entry in input order.
 * An entry with all required fields becomes a Setting built from its SVG strings, hot point and
 * size. Any other entry becomes the shared default.
 */
package app.network.settings;

import app.settings.Setting;
import app.settings.SettingDefaults;

import java.util.ArrayList;
import java.util.Collection;

import io.reactivex.rxjava3.functions.Function;

public final class SettingsMapper<T, R> implements Function {
    public static final SettingsMapper instance = new SettingsMapper();

    @Override
    public Object apply(Object obj) {
        AnnotationSettingsEntity entity = (AnnotationSettingsEntity) obj;
        Iterable entries = entity.getSettings();
        // A missing settings list yields an empty result rather than an error.
        if (entries == null) {
            return new ArrayList<>();
        }
        // The list is presized to the entry count when the entries form a Collection, and starts
        // at capacity 10 otherwise; this affects only allocation.
        ArrayList list = new ArrayList<>(entries instanceof Collection ? ((Collection<?>) entries).size() : 10);
        for (SettingEntity setting : (Iterable<SettingEntity>) entries) {
            Setting mapped;
            // Entries missing any required value fall back to the defaults.
            if (setting.getSvgs() != null && setting.getPcx() != null && setting.getPcy() != null
                    && setting.getWidth() != null && setting.getHeight() != null) {
                Iterable svgs = setting.getSvgs();
                ArrayList<Setting.Svg> svgList =
                        new ArrayList<>(svgs instanceof Collection ? ((Collection<?>) svgs).size() : 10);
                for (String content : (Iterable<String>) svgs) {
                    svgList.add(new Setting.Svg(content));
                }
                // Percent values become fractions, e.g. a pcx of 50 gives a hot point of 0.5F.
                float hotPointX = setting.getPcx() / 100.0F;
                float hotPointY = setting.getPcy() / 100.0F;
                int width = setting.getWidth();
                int height = setting.getHeight();
                // period is not null-checked, so a built Setting may carry a null period.
                Long period = setting.getPeriod();
                mapped = new Setting(svgList, hotPointX, hotPointY, width, height, period);
            } else {
                mapped = SettingDefaults.DEFAULT;
            }
            list.add(mapped);
        }
        return list;
    }
}
