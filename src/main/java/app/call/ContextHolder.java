/*
 * Holds one Android Context for the providers in this package to share.
 */
package app.call;

import android.content.Context;

public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
