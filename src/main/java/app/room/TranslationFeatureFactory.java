/*
 * Creates a new TranslationFeature on every get() from the current Settings and
 * TranslationComponent, after null-checking the module.
 */
package app.room;

import app.live.model.Settings;
import app.live.model.TranscriptState;
import app.reducer.BaseStore;

import java.util.Objects;

import javax.inject.Provider;

public final class TranslationFeatureFactory implements Provider {
    public final TranslationComponent.ComponentModule module;
    public final Provider<BaseStore<TranscriptState>> interactorProvider;
    public final Provider<Settings> settingsProvider;
    public final Provider<TranslationComponent> componentProvider;

    public TranslationFeatureFactory(TranslationComponent.ComponentModule module,
                                     Provider<BaseStore<TranscriptState>> interactorProvider,
                                     Provider<Settings> settingsProvider,
                                     Provider<TranslationComponent> componentProvider) {
        this.module = module;
        this.interactorProvider = interactorProvider;
        this.settingsProvider = settingsProvider;
        this.componentProvider = componentProvider;
    }

    @Override
    public Object get() {
        TranslationComponent.ComponentModule module = this.module;
        // The store provider is passed on uncalled, so TranslationFeature decides whether to
        // create a store; it only does so for Settings.Enabled, which keeps disabled rooms from
        // building one.
        Provider<BaseStore<TranscriptState>> interactorProvider = this.interactorProvider;
        // Settings and component are fetched before the module check, so a null module still runs
        // both providers before NullPointerException.
        Settings settings = settingsProvider.get();
        TranslationComponent component = componentProvider.get();
        Objects.requireNonNull(module);
        return new TranslationFeature(interactorProvider, settings, component);
    }
}
