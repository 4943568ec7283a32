package app.support;

import android.content.SharedPreferences;

public class StringPreference extends PreferenceValue<String> {

    public StringPreference(SharedPreferences preferences, String key, String defaultValue) {
        // The defaultValue argument is dropped: null is passed, so an absent key always reads as
        // null.
        super(preferences, key, null);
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
