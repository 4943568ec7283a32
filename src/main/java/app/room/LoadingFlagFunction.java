package app.room;

import app.live.model.TranscriptState;

/**
 * Stateless mapper from TranscriptState to its displaySettings.show flag.
 */
public final class LoadingFlagFunction<T, R> implements l.a.a.e.f_2 {
    public static final LoadingFlagFunction IS_LOADING;

    static {
        IS_LOADING = new LoadingFlagFunction<>();
    }

    @Override
    public final Object a(Object obj) {
        // Throws if displaySettings is null.
        return ((TranscriptState) obj).displaySettings.show;
    }
}
