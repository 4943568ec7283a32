package app.call;

import app.annotation.AnnotationView;
import app.session.state.SessionState;
import app.support.AnnotationAnchorController;

import f.w.c.j_2;

import java.util.Objects;

import m.a.a;

/**
 * Builds the anchor controller from the annotation view and the session state.
 */
public final class SessionAnnotationsFactory implements a {
    public final CallComponent.Builder module;
    public final a<AnnotationView> apiProvider;
    public final a<SessionState> sessionConfigProvider;

    public SessionAnnotationsFactory(CallComponent.Builder builder,
                                      a<AnnotationView> advancedAnnotationsApi,
                                      a<SessionState> sessionConfig) {
        this.module = builder;
        this.apiProvider = advancedAnnotationsApi;
        this.sessionConfigProvider = sessionConfig;
    }

    @Override // m.a.a
    public Object get() {
        CallComponent.Builder builder = this.module;
        AnnotationView advancedAnnotationsAPI = this.apiProvider.get();
        SessionState sessionConfig = this.sessionConfigProvider.get();
        Objects.requireNonNull(builder);
        j_2.e(advancedAnnotationsAPI, "advancedAnnotationsAPI");
        j_2.e(sessionConfig, "sessionConfig");
        return new AnnotationAnchorController(advancedAnnotationsAPI, sessionConfig);
    }
}
