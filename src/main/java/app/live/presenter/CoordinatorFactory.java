/*
 * Provider that builds a new SettingsPanelCoordinatorImpl on each get call. It uses the settings
 * component, the close feature and the history feature from its three injected providers. The
 * module is held only to be null-checked and is not passed to the coordinator.
 */
package app.live.presenter;

import app.room.RoomView.CloseSettings;
import app.room.RoomView.OpenHistory;

import java.util.Objects;

import javax.inject.Provider;

public final class CoordinatorFactory
    implements Provider {
  public final SettingsPanelComponent.Module module;
  public final Provider<SettingsPanelComponent> component;
  public final Provider<CloseSettings> closeFeature;
  public final Provider<OpenHistory> openHistory;

  public CoordinatorFactory(
      SettingsPanelComponent.Module module,
      Provider<SettingsPanelComponent> component,
      Provider<CloseSettings> closeFeature,
      Provider<OpenHistory> openHistory
  ) {
    this.module = module;
    this.component = component;
    this.closeFeature = closeFeature;
    this.openHistory = openHistory;
  }

  @Override
  public Object get() {
    SettingsPanelComponent.Module module = this.module;
    SettingsPanelComponent component = this.component.get();
    CloseSettings closeFeature = this.closeFeature.get();
    OpenHistory openHistory = this.openHistory.get();
    // This check runs after all three providers have been resolved, so a null module fails with
    // NullPointerException only after their objects exist.
    Objects.requireNonNull(module);
    return new SettingsPanelCoordinatorImpl(component, closeFeature, openHistory);
  }
}
