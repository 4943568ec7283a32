/*
 * Boolean preference that is cached through LazyValue and stored under one key.
 */
package app.support;

import android.content.SharedPreferences;

public class BooleanPreference extends PreferenceValue<Boolean> {

    public BooleanPreference(SharedPreferences preferences, String key, Boolean defaultValue) {
        super(preferences, key, defaultValue);
    }

    @Override
    public Boolean create() {
        // An absent key returns defaultValue, which may be null. The false fallback only avoids
        // unboxing a null default.
        return !preferences.contains(key) ? defaultValue : preferences.getBoolean(key, defaultValue != null ? defaultValue : false);
    }

    @Override
    public SharedPreferences.Editor writeValue(SharedPreferences.Editor editor, Boolean value) {
        // A null value removes the key, so a later fresh read falls back to defaultValue.
        return value == null ? editor.remove(key) : editor.putBoolean(key, value);
    }
}
