package app.live.presenter;

import app.live.model.LiveTranslationDisplaySettings;
import app.live.model.TranscriptState;

import l.a.a.e.f_2;

/**
 * Extracts the transcript history setting for the combined update stream.
 */
public final class TranscriptHistoryMapper<T, R> implements f_2<T, R> {
    public static final TranscriptHistoryMapper INSTANCE = new TranscriptHistoryMapper<>();

    @Override
    public final R a(T t) {
        TranscriptState it = (TranscriptState) t;
        return (R) ((LiveTranslationDisplaySettings)it.displaySettings).transcriptHistory;
    }
}
