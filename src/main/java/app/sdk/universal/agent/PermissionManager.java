/*
 * Small holder that keeps the application Context of the SDK instance, taken from whatever Context
 * it is given, for later use.
 */
package app.sdk.universal.agent;

import android.content.Context;

/**
 * Permission state holder of the SDK instance; it keeps the application context it was built with.
 */
public class PermissionManager {
    public final Context context;

    public PermissionManager(Context context) {
        // Keeps the application context so no activity is held by the SDK instance.
        this.context = context.getApplicationContext();
    }
}
