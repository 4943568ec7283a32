/*
 * Provider that exposes the transcript store as FontSizeControls by casting it, and throws
 * ClassCastException if the supplied store does not implement that type. It creates nothing new,
 * and the module is only null-checked.
 */
package app.live.presenter;

import app.live.model.FontSizeControls;
import app.live.model.TranscriptState;
import app.reducer.BaseStore;

import java.util.Objects;

import javax.inject.Provider;

public final class TextSizeSelectorFactory
    implements Provider {
  public final SettingsPanelComponent.Module module;
  public final Provider<BaseStore<TranscriptState>> interactor;

  public TextSizeSelectorFactory(
      SettingsPanelComponent.Module module,
      Provider<BaseStore<TranscriptState>> interactor
  ) {
    this.module = module;
    this.interactor = interactor;
  }

  @Override
  public Object get() {
    SettingsPanelComponent.Module module = this.module;
    BaseStore<TranscriptState> interactor = this.interactor.get();
    Objects.requireNonNull(module);
    return (FontSizeControls) interactor;
  }
}
