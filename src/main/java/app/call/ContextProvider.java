/*
 * Supplies the held Context through an injection Provider, reading the holder's field on each get
 * and throwing NullPointerException when it is null.
 */
package app.call;

import android.content.Context;

import java.util.Objects;

import javax.inject.Provider;

public final class ContextProvider implements Provider<Context> {
    public final ContextHolder holder;

    public ContextProvider(ContextHolder holder) {
        this.holder = holder;
    }

    @Override
    public Context get() {
        Context context = holder.context;
        Objects.requireNonNull(context, "Cannot return null from a non-@Nullable @Provides method");
        return context;
    }
}
