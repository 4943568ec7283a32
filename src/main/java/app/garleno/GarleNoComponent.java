/*
 * Exposes the store and the view that GarleNoPresenter drives through its start and reset
 * lifecycle.
 */
package app.garleno;

import app.reducer.BaseStore;

public interface GarleNoComponent {

  final class GarleNoModule {
  }

  BaseStore<GarleNoState> getInteractor();

  GarleNoView getView();

  interface ComponentBuilder {
  }
}
