/*
 * Reads the font size from a transcript state's display settings. It feeds the font size stream
 * that LiveTranslationPresenter combines into UpdateState.
 */
package app.live.presenter;

import app.live.model.LiveTranslationDisplaySettings;
import app.live.model.TranscriptState;

import io.reactivex.rxjava3.functions.Function;

public final class FontSizeMapper<T, R> implements Function<T, R> {
    public static final FontSizeMapper INSTANCE = new FontSizeMapper<>();

    @Override
    public final R apply(T t) {
        TranscriptState it = (TranscriptState) t;
        return (R)((LiveTranslationDisplaySettings)it.displaySettings).fontSize;
    }
}
