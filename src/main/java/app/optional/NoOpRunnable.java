/*
 * RxJava Action that does nothing, shared through the single INSTANCE.
 */
package app.optional;

import io.reactivex.rxjava3.functions.Action;

public final class NoOpRunnable implements Action {

    public static final NoOpRunnable INSTANCE = new NoOpRunnable();

    @Override
    public final void run() {
    }
}
