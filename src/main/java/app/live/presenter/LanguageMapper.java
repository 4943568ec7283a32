package app.live.presenter;

import app.optional.Optional;
import app.live.model.TranscriptState;

import l.a.a.e.f_2;

/**
 * Wraps the language in Optional so that a null language can still be emitted as a value.
 */
public final class LanguageMapper<T, R> implements f_2<T, R> {
    public static final LanguageMapper INSTANCE = new LanguageMapper<>();

    @Override
    public final R a(T t) {
        return (R) (((TranscriptState)t).displaySettings.language != null ? new Optional(((TranscriptState)t).displaySettings.language, null) : new Optional(null, null));
    }
}
