/*
 * Error consumer shared through INSTANCE; accepting anything other than a Throwable fails its
 * cast.
 */
package app.optional;

import io.reactivex.rxjava3.functions.Consumer;

public final class ThrowableSink<T> implements Consumer {

    public static final ThrowableSink INSTANCE = new ThrowableSink<>();

    @Override
    public void accept(Object t) {
        // The error is ignored.
        Throwable error = (Throwable) t;
    }
}
