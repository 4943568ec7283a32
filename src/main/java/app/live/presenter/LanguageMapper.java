/*
 * Reads the chosen language from a transcript state and wraps it in an Optional. RxJava 3 streams
 * cannot emit null, and the language may be null.
 */
package app.live.presenter;

import app.optional.Optional;
import app.live.model.TranscriptState;

import io.reactivex.rxjava3.functions.Function;

public final class LanguageMapper<T, R> implements Function<T, R> {
    public static final LanguageMapper INSTANCE = new LanguageMapper<>();

    @Override
    public final R apply(T t) {
        // A null language becomes an Optional holding null, which StateCombiner unwraps back to a
        // null language.
        return (R) (((TranscriptState)t).displaySettings.language != null ? new Optional(((TranscriptState)t).displaySettings.language, null) : new Optional(null, null));
    }
}
