/*
 * Holds the FCM setup for the SDK: the sender ID read from app resources, a lazily built map from
 * message-type names to message classes, and a lazily created preference store for the token.
 * getToken reads the stored token through that store, creating the store on first use.
 */
package app.universal.fcm;

import android.content.Context;

import com.lanmezo.universal.fcm.messages.AgentUnregistered;
import com.lanmezo.universal.fcm.messages.Code$Created;
import com.lanmezo.universal.fcm.messages.Code$Destroyed;
import com.lanmezo.universal.fcm.messages.Code$Resent;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.fcm.messages.Test;

import app.prefs.ScopedPreferenceStore;
import app.support.LazyValue;

import io.xoi.visionlive.R;

import java.util.HashMap;
import java.util.Map;

import app.util.Logger2;

public class FcmManager {

    /**
     * Shared FCM logger; FcmTokenRefresher writes its errors here too.
     */
    public static final Logger2 LOG = Logger2.create("FCM", "FCM");

    public final Context context;

    /**
     * Maps each message-type name to its message class, for example "pincode-resent" to
     * Code$Resent; the map is built on the first get.
     */
    public final LazyValue<Map<String, Class<?>>> tokenStoreProvider = new LazyValue<Map<String, Class<?>>>() {
        @Override
        public Map<String, Class<?>> create() {
            final Map<String, Class<?>> classMap = new HashMap<>();
            classMap.put("ping", Ping.class);
            classMap.put("test", Test.class);
            classMap.put("guest-ready", GuestReady.class);
            classMap.put("agent-unregistered", AgentUnregistered.class);
            classMap.put("pincode-created", Code$Created.class);
            classMap.put("pincode-resent", Code$Resent.class);
            classMap.put("pincode-destroyed", Code$Destroyed.class);
            return classMap;
        }
    };

    public final LazyValue<ScopedPreferenceStore> tokenStoreCache = new LazyValue<ScopedPreferenceStore>() {
        @Override
        public ScopedPreferenceStore create() {
            // The token is kept in the private "universal_fcm" preferences file under the key
            // "token".
            return new FcmTokenStore(this, context.getApplicationContext().getSharedPreferences("universal_fcm", Context.MODE_PRIVATE), "token");
        }
    };

    public FcmManager(final Context context) {
        this.context = context;
    }

    public String getSenderId() {
        return context.getString(R.string.universal_feature_fcm_sender_id);
    }

    public String getToken() {
        ScopedPreferenceStore store = tokenStoreCache.get();
        // Gives the store's default value when no token has been saved yet.
        return store.preferences.getString(store.key, store.defaultValue);
    }
}
