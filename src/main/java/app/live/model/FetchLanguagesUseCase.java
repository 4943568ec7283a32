package app.live.model;

import app.reducer.Action;
import app.reducer.EffectSource;

import f.w.c.j_2;

import java.util.List;
import java.util.Objects;

import l.a.a.b.g;
import l.a.a.b.h;

/**
 * Effect that fetches languages and emits either LanguagesFetched or FetchLanguagesFailure. Errors
 * become actions instead of terminating the stream.
 */
public final class FetchLanguagesUseCase implements EffectSource {
    public final LanguageSource repository;

    public FetchLanguagesUseCase(LanguageSource repository) {
        j_2.e(repository, "repository");
        this.repository = repository;
    }

    @Override
    public h<Action> effect() {
        h<List<Language>> languages = this.repository.fetchLanguages();
        g scheduler = l.a.a.k.a.b_4;
        Objects.requireNonNull(scheduler, "scheduler is null");
        // The fetch is run on the given scheduler before the result is mapped to a success action.
        h mapped = new l.a.a.f.e.d.f_2<>(languages, scheduler).d(SuccessMapper.INSTANCE);
        // FailureMapper turns any error into a FetchLanguagesFailure action.
        h<Action> result = new l.a.a.f.e.d.e_2<>(mapped, FailureMapper.INSTANCE, null);
        j_2.d(result, "repository.fetchLanguage\u2026tchLanguagesFailure(it) }");
        return result;
    }
}
