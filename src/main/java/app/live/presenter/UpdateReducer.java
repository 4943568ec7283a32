package app.live.presenter;

import f.w.b.p_2;
import f.w.c.j_2;
import f.w.c.k_2;

/**
 * Reducer for UpdateState. It replaces font size, show and language.
 */
public final class UpdateReducer extends k_2 implements p_2<SettingsPanelState, LiveTranslationPresenter.UpdateState, SettingsPanelState> {
    public static final UpdateReducer INSTANCE = new UpdateReducer();

    public UpdateReducer() {
        super(2);
    }

    @Override
    public final SettingsPanelState f(SettingsPanelState receiver, LiveTranslationPresenter.UpdateState it) {
        j_2.e(receiver, "$receiver");
        j_2.e(it, "it");
        // transcriptHistory is always taken from the current state, never from the action.
        return new SettingsPanelState(it.fontSize, it.show, it.language, receiver.transcriptHistory);
    }
}
