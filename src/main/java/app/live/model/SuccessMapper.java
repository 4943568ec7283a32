/*
 * Wraps a loaded language list in a LanguagesFetched action. FetchLanguagesUseCase applies it to
 * each successful load.
 */
package app.live.model;

import java.util.List;

import io.reactivex.rxjava3.functions.Function;

public final class SuccessMapper<T, R> implements Function<T, R> {
    public static final SuccessMapper INSTANCE = new SuccessMapper();

    public SuccessMapper() {
    }

    @Override
    public final R apply(T t) {
        List it = (List)t;
        return (R)new TranscriptPresenter.LanguagesFetched(it);
    }
}
