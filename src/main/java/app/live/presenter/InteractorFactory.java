/*
 * Provider that returns the settings panel store from the injected provider unchanged, once the
 * module is checked as non-null. It creates nothing itself, so sharing depends on the injected
 * provider.
 */
package app.live.presenter;

import app.reducer.BaseStore;

import java.util.Objects;

import javax.inject.Provider;

public final class InteractorFactory
    implements Provider {
  public final SettingsPanelComponent.Module module;
  public final Provider<BaseStore<SettingsPanelState>> interactor;

  public InteractorFactory(
      SettingsPanelComponent.Module module,
      Provider<BaseStore<SettingsPanelState>> interactor
  ) {
    this.module = module;
    this.interactor = interactor;
  }

  @Override
  public Object get() {
    SettingsPanelComponent.Module module = this.module;
    BaseStore<SettingsPanelState> interactor = this.interactor.get();
    Objects.requireNonNull(module);
    return interactor;
  }
}
