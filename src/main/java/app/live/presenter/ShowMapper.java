package app.live.presenter;

import app.live.model.LiveTranslationDisplaySettings;
import app.live.model.TranscriptState;

import l.a.a.e.f_2;

/**
 * Extracts the show flag, boxed so that it can travel through the stream.
 */
public final class ShowMapper<T, R> implements f_2<T, R> {
    public static final ShowMapper INSTANCE = new ShowMapper<>();

    @Override
    public final R a(T t) {
        TranscriptState it = (TranscriptState) t;
        return (R) (Boolean)((LiveTranslationDisplaySettings)((TranscriptState)it).displaySettings).show;
    }
}
