/*
 * Builds an UpdateState from the latest font size, show flag, Optional language and transcript
 * history, in that argument order. It serves as the combiner for LiveTranslationPresenter's
 * combineLatest.
 */
package app.live.presenter;

import app.optional.Optional;
import app.live.model.Language;
import app.live.model.Settings;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Function4;

public final class StateCombiner<T1, T2, T3, T4, R> implements Function4<T1, T2, T3, T4, R> {
    @Override
    public final R apply(T1 t1, T2 t2, T3 t3, T4 t4) {
        Intrinsics.checkNotNullParameter(t1, "t1");
        Intrinsics.checkNotNullParameter(t2, "t2");
        Intrinsics.checkNotNullParameter(t3, "t3");
        Intrinsics.checkNotNullParameter(t4, "t4");
        // The Optional is unwrapped here, so one holding null gives a null language, and the
        // Boolean is unboxed into show.
        return (R) new LiveTranslationPresenter.UpdateState((Settings.Enabled.FontSize) t1, (Boolean) t2, (Language) ((Optional) t3).value, ((Settings.Enabled.TranscriptHistory) t4));
    }
}
