/*
 * Drives the settings panel through the owner component: onStart attaches its view, and onReset
 * detaches the view and then disposes the store. close and openHistory each run the lambda held by
 * the matching injected feature object.
 */
package app.live.presenter;

import app.coordinator.Coordinator;
import app.room.RoomView.CloseSettings;
import app.room.RoomView.OpenHistory;

public final class SettingsPanelCoordinatorImpl
extends Coordinator<SettingsPanelComponent>
implements SettingsPanelCoordinator
{
  public final CloseSettings closeFeature;
  public final OpenHistory openHistoryFeature;

  @Override
  public void onReset()
  {
    owner.settingsPanel().detach();
    owner.interactor().dispose();
  }

  @Override
  public void onStart()
  {
    owner.settingsPanel().attach();
  }

  @Override
  public void openHistory()
  {
    openHistoryFeature.lambda.invoke();
  }

  @Override
  public void close()
  {
    closeFeature.lambda.invoke();
  }

  public SettingsPanelCoordinatorImpl(SettingsPanelComponent component, CloseSettings closeFeature, OpenHistory openHistory)
  {
    super(component);
    
    this.closeFeature = closeFeature;
    this.openHistoryFeature = openHistory;
  }
}
