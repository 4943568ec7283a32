/*
 * Provider that exposes the transcript store as a Lifecycle by casting it, and throws
 * ClassCastException if the supplied store does not implement Lifecycle. It creates nothing new,
 * and the module is only null-checked.
 */
package app.live.presenter;

import app.live.model.Lifecycle;
import app.live.model.TranscriptState;
import app.reducer.BaseStore;

import java.util.Objects;

import javax.inject.Provider;

public final class StartStopTranslationFactory
    implements Provider {
  public final SettingsPanelComponent.Module module;
  public final Provider<BaseStore<TranscriptState>> interactor;

  public StartStopTranslationFactory(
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
    return (Lifecycle) interactor;
  }
}
