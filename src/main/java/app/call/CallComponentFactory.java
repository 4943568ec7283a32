/*
 * Provider that makes a new CallPresenter around the given CallComponent on every get(); the
 * module builder is only null-checked. CallViewInjector wraps it in DoubleCheck and passes itself
 * in as the component, which gives one presenter per injector.
 */
package app.call;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import javax.inject.Provider;

public final class CallComponentFactory implements Provider {
    public final CallComponent.Builder module;
    public final Provider<CallComponent> componentProvider;

    public CallComponentFactory(CallComponent.Builder builder, Provider<CallComponent> component) {
        this.module = builder;
        this.componentProvider = component;
    }

    @Override // Provider
    public Object get() {
        CallComponent.Builder builder = this.module;
        CallComponent component = this.componentProvider.get();
        Objects.requireNonNull(builder);
        Intrinsics.checkNotNullParameter(component, "component");
        return new CallPresenter(component);
    }
}
