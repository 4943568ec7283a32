/*
 * Enum preference stored as the constant's name string.
 */
package app.support;

import android.content.SharedPreferences;

public class EnumPreference<T extends Enum<T>> extends PreferenceValue<T> {

	public final Class<T> enumType;

	public EnumPreference(SharedPreferences preferences, String key, Class<T> enumType, T defaultValue) {
		super(preferences, key, defaultValue);
		this.enumType = enumType;
	}

	@Override
	public T create() {

		if (!preferences.contains(key)) {
			return defaultValue;
		} else {
			// The name read back is looked up in enumType.
			String stringName = preferences.getString(key, String.valueOf(defaultValue));

			try {
				// valueOf throws for an unknown or null name. Example: a stored "OLD" that no
				// constant has yields defaultValue.
				return Enum.valueOf(enumType, stringName);
			} catch (Exception e) {
				return defaultValue;
			}
		}
	}

	@Override
	public SharedPreferences.Editor writeValue(SharedPreferences.Editor editor, T value) {
		// A null value goes to putString as null, which removes the key.
		return editor.putString(key, value != null ? value.name() : null);
	}
}
