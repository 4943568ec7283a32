package app.live.presenter;

import app.optional.Optional;
import app.live.model.Language;
import app.live.model.Settings;

import f.w.c.j_2;

import l.a.a.e.e_2;

/**
 * Casts its four inputs in order: font size, show flag, Optional language, transcript history. The
 * argument order must follow the stream array in the presenter.
 */
public final class StateCombiner<T1, T2, T3, T4, R> implements e_2<T1, T2, T3, T4, R> {
    @Override
    public final R a(T1 t1, T2 t2, T3 t3, T4 t4) {
        j_2.e(t1, "t1");
        j_2.e(t2, "t2");
        j_2.e(t3, "t3");
        j_2.e(t4, "t4");
        // The language Optional is unwrapped here, so an empty Optional becomes a null language.
        return (R) new LiveTranslationPresenter.UpdateState((Settings.Enabled.FontSize) t1, (Boolean) t2, (Language) ((Optional) t3).value, ((Settings.Enabled.TranscriptHistory) t4));
    }
}
