/*
 * Produces the effect that loads languages and reports the outcome as an action. Success gives a
 * LanguagesFetched with the list, and an error gives a LanguagesFetchFailed carrying that error.
 */
package app.live.model;

import app.reducer.Action;
import app.reducer.EffectSource;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Objects;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class FetchLanguagesUseCase implements EffectSource {
    public final LanguageSource repository;

    public FetchLanguagesUseCase(LanguageSource repository) {
        Intrinsics.checkNotNullParameter(repository, "repository");
        this.repository = repository;
    }

    @Override
    public Single<Action> effect() {
        Single<List<Language>> languages = this.repository.loadLanguages();
        // subscribeOn makes the repository's Single be subscribed on the RxJava IO scheduler
        // rather than on the caller's thread.
        Scheduler scheduler = Schedulers.io();
        Objects.requireNonNull(scheduler, "scheduler is null");
        Single mapped = languages.subscribeOn(scheduler).map(SuccessMapper.INSTANCE);
        // onErrorReturn comes after map, so an error from the load or from SuccessMapper becomes a
        // failure action that the returned Single emits.
        Single<Action> result = mapped.onErrorReturn(FailureMapper.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(result, "repository.fetchLanguage\u2026tchLanguagesFailure(it) }");
        return result;
    }
}
