/*
 * Builds a new GarleNoPresenter on each get call. It takes a GarleNoComponent from the wrapped
 * provider and passes it to the presenter's constructor.
 */
package app.garleno;

import javax.inject.Provider;

public final class ComponentProvider
  implements Provider {
  public final GarleNoComponent.GarleNoModule module;
  public final Provider<GarleNoComponent> componentProvider;

  public ComponentProvider(GarleNoComponent.GarleNoModule module,
      Provider<GarleNoComponent> componentProvider) {
    this.module = module;
    this.componentProvider = componentProvider;
  }

  @Override
  public Object get() {
    // A component is requested on every call, so each presenter gets whatever instance that
    // provider returns at that moment.
    GarleNoComponent component = this.componentProvider.get();
    return new GarleNoPresenter(component);
  }
}
