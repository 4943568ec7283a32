package app.agent.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.support.LazyValue;
import e.g.a.e0;

public class SessionPreferences {

    public final SharedPreferences preferences;
    public final LazyValue<e0> cache;

    public SessionPreferences(Context context, LazyValue<e0> cache) {
        // Bound to the application context so the preferences outlive the passed context.
        this.preferences = context.getApplicationContext().getSharedPreferences("universal_agent_2", Context.MODE_PRIVATE);
        this.cache = cache;
    }

}
