package app.live.presenter;

import app.live.model.LiveTranslationDisplaySettings;
import app.live.model.TranscriptState;

import l.a.a.e.f_2;

/**
 * Extracts only the font size, so its stream reflects font size changes.
 */
public final class FontSizeMapper<T, R> implements f_2<T, R> {
    public static final FontSizeMapper INSTANCE = new FontSizeMapper<>();

    @Override
    public final R a(T t) {
        TranscriptState it = (TranscriptState) t;
        return (R)((LiveTranslationDisplaySettings)it.displaySettings).fontSize;
    }
}
