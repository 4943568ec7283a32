/*
 * Wraps any error from a settings load in a FetchFailure action, so FetchSettings can emit it
 * instead of failing.
 */
package app.settings;

import io.reactivex.rxjava3.functions.Function;

public final class FailureMapper<T, R> implements Function {
    public static final FailureMapper instance = new FailureMapper();

    @Override
    public final Object apply(Object obj) {
        Throwable it = (Throwable) obj;
        return new SettingsInteractorImpl.FetchFailure(it);
    }
}
