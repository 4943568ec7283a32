/*
 * Lazily cached value backed by SharedPreferences, where subclasses supply the read in create and
 * the write in writeValue.
 */
package app.support;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

public abstract class PreferenceValue<T> extends LazyValue<T> {

    public final SharedPreferences preferences;
    public final String key;
    public final T defaultValue;

    public PreferenceValue(SharedPreferences preferences, String key, T defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void set(T newValue) {
        super.value.set(newValue);
        // The cache is updated first, so get returns the new value at once while apply writes
        // asynchronously.
        writeValue(preferences.edit(), newValue).apply();
    }

    /**
     * Writes the current value, possibly the default, to storage and returns this cast to the
     * caller's type.
     */
    public <P extends PreferenceValue<T>> P persist() {
        set(get());
        return (P)this;
    }

    public abstract SharedPreferences.Editor writeValue(SharedPreferences.Editor preferences, T value);
}
