/*
 * Each get call resolves four providers, null-checks the module and constructs a new presenter, so
 * every call yields a separate instance. The coordinator is typed as SettingsPanelCoordinatorImpl
 * rather than the SettingsPanelCoordinator interface. The module object is not passed on to the
 * presenter.
 */
package app.live.presenter;

import app.live.model.FontSizeControls;
import app.live.model.Lifecycle;
import app.live.model.TranscriptState;
import app.reducer.Store;

import java.util.Objects;

import javax.inject.Provider;

/**
 * Builds a new LiveTranslationPresenter from the transcript store, the coordinator, the lifecycle and
 * the font size controls.
 */
public final class TranslationPresenterFactory
    implements Provider {
  public final SettingsPanelComponent.Module module;
  public final Provider<Store<TranscriptState>> interactor;
  public final Provider<SettingsPanelCoordinatorImpl> settingsPanelCoordinator;
  public final Provider<Lifecycle> startStopTranslation;
  public final Provider<FontSizeControls> textSizeSelector;

  public TranslationPresenterFactory(
      SettingsPanelComponent.Module module,
      Provider<Store<TranscriptState>> interactor,
      Provider<SettingsPanelCoordinatorImpl> settingsPanelCoordinator,
      Provider<Lifecycle> startStopTranslation,
      Provider<FontSizeControls> textSizeSelector
  ) {
    this.module = module;
    this.interactor = interactor;
    this.settingsPanelCoordinator = settingsPanelCoordinator;
    this.startStopTranslation = startStopTranslation;
    this.textSizeSelector = textSizeSelector;
  }

  @Override
  public Object get() {
    SettingsPanelComponent.Module module = this.module;
    // Each of these get calls invokes the injected provider again. Whether the store, coordinator,
    // lifecycle and font controls are shared or fresh depends on how those providers are scoped.
    Store<TranscriptState> interactor = this.interactor.get();
    SettingsPanelCoordinatorImpl settingsPanelCoordinator = this.settingsPanelCoordinator.get();
    Lifecycle startStopTranslation = this.startStopTranslation.get();
    FontSizeControls textSizeSelector = this.textSizeSelector.get();
    Objects.requireNonNull(module);
    return new LiveTranslationPresenter(interactor, settingsPanelCoordinator, startStopTranslation, textSizeSelector);
  }
}
