/*
 * Reads the transcript history setting from a transcript state's display settings. It is the
 * fourth source that LiveTranslationPresenter combines into UpdateState, so its position there has
 * to match StateCombiner's fourth argument.
 */
package app.live.presenter;

import app.live.model.LiveTranslationDisplaySettings;
import app.live.model.TranscriptState;

import io.reactivex.rxjava3.functions.Function;

public final class TranscriptHistoryMapper<T, R> implements Function<T, R> {
    public static final TranscriptHistoryMapper INSTANCE = new TranscriptHistoryMapper<>();

    @Override
    public final R apply(T t) {
        TranscriptState it = (TranscriptState) t;
        return (R) ((LiveTranslationDisplaySettings)it.displaySettings).transcriptHistory;
    }
}
