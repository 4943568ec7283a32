/*
 * String-valued preference store that writes under its inherited key.
 */
package app.prefs;

import android.content.SharedPreferences;

public class ScopedPreferenceStore extends PreferenceStore {
    public final String defaultValue = null;

    public ScopedPreferenceStore(SharedPreferences preferences, String key) {
        super(preferences, key);
    }

    /**
     * apply() updates memory at once and writes to disk asynchronously, without reporting
     * failures.
     */
    public void set(final String value) {
        preferences.edit().putString(key, value).apply();
    }
}
