/*
 * Navigation callbacks for the settings panel: closing it and opening history.
 */
package app.live.presenter;

public interface SettingsPanelCoordinator
{
  public abstract void close();

  public abstract void openHistory();
}
