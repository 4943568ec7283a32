/*
 * The reducer for UpdateState, which builds the next SettingsPanelState from the action's font
 * size, show flag and language.
 */
package app.live.presenter;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UpdateReducer extends Lambda<SettingsPanelState> implements Function2<SettingsPanelState, LiveTranslationPresenter.UpdateState, SettingsPanelState> {
    public static final UpdateReducer INSTANCE = new UpdateReducer();

    public UpdateReducer() {
        super(2);
    }

    @Override
    public final SettingsPanelState invoke(SettingsPanelState receiver, LiveTranslationPresenter.UpdateState it) {
        Intrinsics.checkNotNullParameter(receiver, "$receiver");
        Intrinsics.checkNotNullParameter(it, "it");
        // The transcript history comes from the current state rather than from the action, so
        // applying an UpdateState leaves it as it was.
        return new SettingsPanelState(it.fontSize, it.show, it.language, receiver.transcriptHistory);
    }
}
