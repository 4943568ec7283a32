/*
 * Builds the one-shot effect that loads settings from the provider on the io scheduler and ends in
 * a single action, FetchSuccess or FetchFailure.
 */
package app.settings;

import app.annotation2.AnnotationProvider;
import app.reducer.Action;
import app.reducer.EffectSource;

import java.util.Objects;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class FetchSettings implements EffectSource {
    public final AnnotationProvider repository;

    public FetchSettings(AnnotationProvider repository) {
        this.repository = repository;
    }

    // Maps the loaded settings to a success action and any error to a failure action.
    @Override
    public Single<Action> effect() {
        Single settings = repository.loadAnnotations();
        Scheduler scheduler = Schedulers.io();
        Objects.requireNonNull(scheduler, "scheduler is null");
        // Only the subscription moves to the io scheduler; the loadAnnotations call itself has
        // already run on the calling thread.
        Single mapped = settings.subscribeOn(scheduler).map(SuccessMapper.instance);
        return mapped.onErrorReturn(FailureMapper.instance);
    }
}
