/*
 * Holds a SharedPreferences instance and the key that subclasses use for one stored value.
 */
package app.prefs;

import android.content.SharedPreferences;

public class PreferenceStore {

    public final SharedPreferences preferences;
    public final String key;

    public PreferenceStore(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }
}
