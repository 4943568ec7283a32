/*
 * Creates a new GarleNoView on each get call. The view is built on the root ViewGroup from one
 * provider and bound to the store from the other. Both providers are queried on every call, the
 * root view first and then the store.
 */
package app.garleno;

import android.view.ViewGroup;

import app.reducer.Store;

import javax.inject.Provider;

public final class RootViewProvider
  implements Provider {
  public final GarleNoComponent.GarleNoModule module;
  public final Provider<ViewGroup> rootViewProvider;
  public final Provider<Store<GarleNoState>> interactorProvider;

  public RootViewProvider(GarleNoComponent.GarleNoModule module,
      Provider<ViewGroup> rootViewProvider,
      Provider<Store<GarleNoState>> interactorProvider) {
    this.module = module;
    this.rootViewProvider = rootViewProvider;
    this.interactorProvider = interactorProvider;
  }

  @Override
  public Object get() {
    ViewGroup rootView = this.rootViewProvider.get();
    Store<GarleNoState> interactor = this.interactorProvider.get();
    return new GarleNoView(rootView, interactor);
  }
}
