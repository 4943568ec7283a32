/*
 * Provides the BaseStore<TranscriptState> from the wrapped provider unchanged and creates nothing
 * itself, so whether callers share one store depends on interactorProvider.
 */
package app.room;

import app.live.model.TranscriptState;
import app.reducer.BaseStore;

import java.util.Objects;

import javax.inject.Provider;

public final class InteractorFactory implements Provider {
    public final TranslationComponent.ComponentModule module;
    public final Provider<BaseStore<TranscriptState>> interactorProvider;

    public InteractorFactory(TranslationComponent.ComponentModule module, Provider<BaseStore<TranscriptState>> interactorProvider) {
        this.module = module;
        this.interactorProvider = interactorProvider;
    }

    @Override
    public Object get() {
        TranslationComponent.ComponentModule module = this.module;
        BaseStore<TranscriptState> interactor = interactorProvider.get();
        // The module is only null-checked, after the store has already been fetched.
        Objects.requireNonNull(module);
        return interactor;
    }
}
