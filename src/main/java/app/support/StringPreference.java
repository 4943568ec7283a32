package app.support;

import android.content.SharedPreferences;

public class StringPreference extends PreferenceValue<String> {

    public StringPreference(SharedPreferences preferences, String key, String defaultValue) {
        // The defaultValue argument is passed on, so an absent key reads as defaultValue.
        super(preferences, key, defaultValue);
    }

    @Override
    public String create() {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public SharedPreferences.Editor writeValue(SharedPreferences.Editor editor, String value) {
        // A null value is passed straight to putString.
        return editor.putString(key, value);
    }
}
