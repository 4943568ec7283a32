/*
 * Connects the view and store of a GarleNoComponent to the coordinator lifecycle. onStart attaches
 * the view, and onReset detaches the view before disposing the store.
 */
package app.garleno;

import app.coordinator.Coordinator;

public final class GarleNoPresenter extends Coordinator<GarleNoComponent> {

  public GarleNoPresenter(GarleNoComponent component) {
    super(component);
  }

  @Override public void onReset() {
    owner.getView().detach();

    owner.getInteractor().dispose();
  }

  @Override public void onStart() {
    owner.getView().attach();
  }
}
