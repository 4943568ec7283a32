/*
 * Reads the show flag from a transcript state's display settings. It is boxed as a Boolean so it
 * can travel through LiveTranslationPresenter's combined stream.
 */
package app.live.presenter;

import app.live.model.LiveTranslationDisplaySettings;
import app.live.model.TranscriptState;

import io.reactivex.rxjava3.functions.Function;

public final class ShowMapper<T, R> implements Function<T, R> {
    public static final ShowMapper INSTANCE = new ShowMapper<>();

    @Override
    public final R apply(T t) {
        TranscriptState it = (TranscriptState) t;
        return (R) (Boolean)((LiveTranslationDisplaySettings)((TranscriptState)it).displaySettings).show;
    }
}
