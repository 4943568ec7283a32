package app.call;

import f.w.c.j_2;

import java.util.Objects;

import m.a.a;

/**
 * Builds the call presenter around the component.
 */
public final class CallComponentFactory implements a {
    public final CallComponent.Builder module;
    public final a<CallComponent> componentProvider;

    public CallComponentFactory(CallComponent.Builder builder, a<CallComponent> component) {
        this.module = builder;
        this.componentProvider = component;
    }

    @Override // m.a.a
    public Object get() {
        CallComponent.Builder builder = this.module;
        CallComponent component = this.componentProvider.get();
        Objects.requireNonNull(builder);
        j_2.e(component, "component");
        return new CallPresenter(component);
    }
}
