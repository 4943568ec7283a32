/*
 * Component contract exposing the settings store and view; the coordinator uses both to attach,
 * detach and dispose them.
 */
package app.live.presenter;

import app.reducer.BaseStore;

public interface SettingsPanelComponent
{
  public abstract BaseStore<SettingsPanelState> interactor();

  public abstract SettingsPanel settingsPanel();

  public static final class Module
  {
  }

  public static interface Builder
  {
  }
}
