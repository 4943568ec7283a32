/*
 * Integer preference that is cached through LazyValue and stored under one key.
 */
package app.support;

import android.content.SharedPreferences;

public class IntPreference extends PreferenceValue<Integer> {

    public IntPreference(SharedPreferences preferences, String key, Integer defaultValue) {
        super(preferences, key, defaultValue);
    }

    @Override
    public Integer create() {
        // An absent key returns defaultValue, possibly null. The 0 fallback only avoids unboxing a
        // null default.
        return !preferences.contains(key) ? defaultValue : preferences.getInt(key, defaultValue != null ? defaultValue : 0);
    }

    @Override
    public SharedPreferences.Editor writeValue(SharedPreferences.Editor editor, Integer value) {
        // A null value removes the key instead of storing a number.
        return value == null ? editor.remove(key) : editor.putInt(key, value);
    }
}
