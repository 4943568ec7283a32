/*
 * Provider that builds a new SettingsPanel on each get call, inflated into the root view from one
 * provider and wired to the store from the other. Both providers are resolved before the module
 * null check, which only guards that a module was supplied.
 */
package app.live.presenter;

import android.view.ViewGroup;

import app.reducer.Store;

import java.util.Objects;

import javax.inject.Provider;

public final class SettingsPanelFactory
    implements Provider {
  public final SettingsPanelComponent.Module module;
  public final Provider<ViewGroup> rootView;
  public final Provider<Store<SettingsPanelState>> interactor;

  public SettingsPanelFactory(
      SettingsPanelComponent.Module module,
      Provider<ViewGroup> rootView,
      Provider<Store<SettingsPanelState>> interactor
  ) {
    this.module = module;
    this.rootView = rootView;
    this.interactor = interactor;
  }

  @Override
  public Object get() {
    SettingsPanelComponent.Module module = this.module;
    ViewGroup rootView = this.rootView.get();
    Store<SettingsPanelState> interactor = this.interactor.get();
    Objects.requireNonNull(module);
    return new SettingsPanel(rootView, interactor);
  }
}
