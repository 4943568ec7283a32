/*
 * Stores the FCM token in preferences and posts a FcmTokenUpdateEvent on the Rtcc bus when the new
 * value differs from the old one.
 */
package app.universal.fcm;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanmezo.universal.fcm.FcmTokenUpdateEvent;

import app.prefs.ScopedPreferenceStore;
import app.support.LazyValue;

import net.midanex.sdk.Rtcc;

public class FcmTokenStore extends ScopedPreferenceStore {
    public FcmTokenStore(final LazyValue<?> scope, final SharedPreferences preferences, final String key) {
        super(preferences, key);
    }

    @Override
    public void set(final String value) {
        // The old value is read before super.set so the comparison sees it; TextUtils.equals
        // treats two nulls as equal, so writing null over null posts nothing.
        final String currentValue = this.preferences.getString(this.key, this.defaultValue);
        super.set(value);

        if (!TextUtils.equals(currentValue, value)) {
            Rtcc.instance().bus().post(new FcmTokenUpdateEvent(value));
        }
    }
}
