/*
 * Provider that builds an AnnotationAnchorController from the annotation view and the session
 * state. It makes a new one on every get(), after checking both inputs for null; the module
 * builder is only null-checked. CallViewInjector wraps it in DoubleCheck, so all the views it
 * injects share one controller tied to the injector's single AnnotationView.
 */
package app.call;

import app.annotation.AnnotationView;
import app.session.state.SessionState;
import app.support.AnnotationAnchorController;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import javax.inject.Provider;

public final class SessionAnnotationsFactory implements Provider {
    public final CallComponent.Builder module;
    public final Provider<AnnotationView> apiProvider;
    public final Provider<SessionState> sessionConfigProvider;

    public SessionAnnotationsFactory(CallComponent.Builder builder,
                                      Provider<AnnotationView> advancedAnnotationsApi,
                                      Provider<SessionState> sessionConfig) {
        this.module = builder;
        this.apiProvider = advancedAnnotationsApi;
        this.sessionConfigProvider = sessionConfig;
    }

    @Override // Provider
    public Object get() {
        CallComponent.Builder builder = this.module;
        // Both providers are read before any null check, so a provider that throws fails first.
        AnnotationView advancedAnnotationsAPI = this.apiProvider.get();
        SessionState sessionConfig = this.sessionConfigProvider.get();
        Objects.requireNonNull(builder);
        Intrinsics.checkNotNullParameter(advancedAnnotationsAPI, "advancedAnnotationsAPI");
        Intrinsics.checkNotNullParameter(sessionConfig, "sessionConfig");
        return new AnnotationAnchorController(advancedAnnotationsAPI, sessionConfig);
    }
}
