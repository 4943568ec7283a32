/*
 * Maps a transcript state straight to a SettingsPanelState holding all four display fields,
 * transcript history included. LiveTranslationPresenter uses it as the base store's state source,
 * while later changes arrive as UpdateState actions.
 */
package app.live.presenter;

import app.live.model.LiveTranslationDisplaySettings;
import app.live.model.TranscriptState;

import io.reactivex.rxjava3.functions.Function;

public final class ViewStateMapper<T, R> implements Function<T, R> {
    public static final ViewStateMapper INSTANCE = new ViewStateMapper<>();

    @Override
    public final R apply(T t) {
        TranscriptState it = (TranscriptState) t;
        return (R) new SettingsPanelState(((LiveTranslationDisplaySettings)it.displaySettings).fontSize, ((LiveTranslationDisplaySettings)it.displaySettings).show, ((LiveTranslationDisplaySettings)it.displaySettings).language, ((LiveTranslationDisplaySettings)it.displaySettings).transcriptHistory);
    }
}
