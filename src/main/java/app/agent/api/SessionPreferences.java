/*
 * Opens the private shared-preferences file "universal_agent_2" and keeps it together with a
 * lazily built Moshi instance.
 */
package app.agent.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.support.LazyValue;
import com.squareup.moshi.Moshi;

public class SessionPreferences {

    public final SharedPreferences preferences;
    public final LazyValue<Moshi> cache;

    public SessionPreferences(Context context, LazyValue<Moshi> cache) {
        // Going through getApplicationContext means the preferences object holds the application
        // context, not the caller's context.
        this.preferences = context.getApplicationContext().getSharedPreferences("universal_agent_2", Context.MODE_PRIVATE);
        this.cache = cache;
    }

}
