package app.live.model;

import l.a.a.e.f_2;

/**
 * Wraps the thrown error in a FetchLanguagesFailure result.
 */
public final class FailureMapper<T, R> implements f_2<T, R> {
    public static final FailureMapper INSTANCE = new FailureMapper();

    public FailureMapper() {
    }

    @Override
    public final R a(T t) {
        Throwable it = (Throwable)t;
        return (R)new FetchLanguagesResult.FetchLanguagesFailure(it);
    }
}
