/*
 * Builds a new TranscriptPresenter from the current Settings and LanguageSource on every get().
 */
package app.room;

import app.live.model.LanguageSource;
import app.live.model.Settings;
import app.live.model.TranscriptPresenter;

import java.util.Objects;

import javax.inject.Provider;

public final class SettingsRepositoryFactory implements Provider {
    public final TranslationComponent.ComponentModule module;
    public final Provider<Settings> settingsProvider;
    public final Provider<LanguageSource> repositoryProvider;

    public SettingsRepositoryFactory(TranslationComponent.ComponentModule module, Provider<Settings> settingsProvider, Provider<LanguageSource> repositoryProvider) {
        this.module = module;
        this.settingsProvider = settingsProvider;
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public Object get() {
        TranslationComponent.ComponentModule module = this.module;
        Settings settings = settingsProvider.get();
        LanguageSource repository = repositoryProvider.get();
        Objects.requireNonNull(module);
        // The cast requires Settings.Enabled. When the settings provider yields
        // Settings.Disabled.INSTANCE this throws ClassCastException, so this provider can only be
        // used for rooms with live translation on.
        return new TranscriptPresenter((Settings.Enabled) settings, repository);
    }
}
