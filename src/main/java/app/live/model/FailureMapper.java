/*
 * Turns a Throwable into a LanguagesFetchFailed action that carries it. FetchLanguagesUseCase uses
 * it with onErrorReturn.
 */
package app.live.model;

import io.reactivex.rxjava3.functions.Function;

public final class FailureMapper<T, R> implements Function<T, R> {
    public static final FailureMapper INSTANCE = new FailureMapper();

    public FailureMapper() {
    }

    @Override
    public final R apply(T t) {
        Throwable it = (Throwable)t;
        return (R)new TranscriptPresenter.LanguagesFetchFailed(it);
    }
}
