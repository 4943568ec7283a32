/*
 * Supplies the GarleNoState store by delegating each get call to the wrapped provider and
 * returning its result unchanged.
 */
package app.garleno;

import app.reducer.BaseStore;

import javax.inject.Provider;

public final class InteractorProvider
  implements Provider {
  public final GarleNoComponent.GarleNoModule module;
  public final Provider<BaseStore<GarleNoState>> interactorProvider;

  public InteractorProvider(GarleNoComponent.GarleNoModule module,
      Provider<BaseStore<GarleNoState>> interactorProvider) {
    this.module = module;
    this.interactorProvider = interactorProvider;
  }

  @Override
  public Object get() {
    return this.interactorProvider.get();
  }
}
