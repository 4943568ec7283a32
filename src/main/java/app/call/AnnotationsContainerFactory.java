package app.call;

import android.view.ViewGroup;

import app.annotation.AnnotationView;

import f.w.c.j_2;

import java.util.Objects;

import m.a.a;

/**
 * Provides the view group that hosts annotations, taken from the annotation view.
 */
public final class AnnotationsContainerFactory implements a {
    public final CallComponent.Builder module;
    public final a<AnnotationView> apiProvider;

    public AnnotationsContainerFactory(CallComponent.Builder builder, a<AnnotationView> advancedAnnotationsApi) {
        this.module = builder;
        this.apiProvider = advancedAnnotationsApi;
    }

    @Override // m.a.a
    public Object get() {
        CallComponent.Builder builder = this.module;
        AnnotationView advancedAnnotationsAPI = this.apiProvider.get();
        Objects.requireNonNull(builder);
        j_2.e(advancedAnnotationsAPI, "advancedAnnotationsAPI");
        ViewGroup container = advancedAnnotationsAPI.getContainer();
        // A null container fails here instead of being injected.
        Objects.requireNonNull(container, "Cannot return null from a non-@Nullable @Provides method");

        return container;
    }
}
