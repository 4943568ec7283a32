/*
 * Builds a new GarleNoInteractor on each get call from the transcript store and the enabled
 * settings, passing only the settings' height. The font size does not come from settings here. The
 * interactor reads it from the transcript store's display settings, and the height stays fixed for
 * that interactor's lifetime.
 */
package app.garleno;

import app.live.model.Settings;

import app.live.model.TranscriptState;

import app.reducer.Store;

import javax.inject.Provider;

public final class TranslationInteractorProvider
  implements Provider {
  public final GarleNoComponent.GarleNoModule module;
  public final Provider<Store<TranscriptState>> translationInteractorProvider;
  public final Provider<Settings.Enabled> settingsProvider;

  public TranslationInteractorProvider(GarleNoComponent.GarleNoModule module,
      Provider<Store<TranscriptState>> translationInteractorProvider,
      Provider<Settings.Enabled> settingsProvider) {
    this.module = module;
    this.translationInteractorProvider = translationInteractorProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public Object get() {
    Store<TranscriptState> translationInteractor = this.translationInteractorProvider.get();
    Settings.Enabled settings = this.settingsProvider.get();
    return new GarleNoInteractor(translationInteractor, settings.height);
  }
}
