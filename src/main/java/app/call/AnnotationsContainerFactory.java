/*
 * Provider that asks the annotation view for its container ViewGroup and returns it, failing if
 * either the view or the container is null. It creates nothing itself. The injector wraps it in
 * DoubleCheck, so each injector's views share one container obtained from its single
 * AnnotationView.
 */
package app.call;

import android.view.ViewGroup;

import app.annotation.AnnotationView;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import javax.inject.Provider;

public final class AnnotationsContainerFactory implements Provider {
    public final CallComponent.Builder module;
    public final Provider<AnnotationView> apiProvider;

    public AnnotationsContainerFactory(CallComponent.Builder builder, Provider<AnnotationView> advancedAnnotationsApi) {
        this.module = builder;
        this.apiProvider = advancedAnnotationsApi;
    }

    @Override // Provider
    public Object get() {
        CallComponent.Builder builder = this.module;
        AnnotationView advancedAnnotationsAPI = this.apiProvider.get();
        Objects.requireNonNull(builder);
        Intrinsics.checkNotNullParameter(advancedAnnotationsAPI, "advancedAnnotationsAPI");
        ViewGroup container = advancedAnnotationsAPI.getContainer();
        Objects.requireNonNull(container, "Cannot return null from a non-@Nullable @Provides method");

        return container;
    }
}
