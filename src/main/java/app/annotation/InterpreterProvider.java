/*
 * Returns the TouchAnnotationController from its provider as it is, without wrapping it, after
 * null-checking it and the module. The module is held only for that check.
 */
package app.annotation;

import java.util.Objects;

import javax.inject.Provider;

import annotation.touch.TouchAnnotationController;
import kotlin.jvm.internal.Intrinsics;

public final class InterpreterProvider implements Provider {
    public final AnnotationModule module;
    public final Provider<TouchAnnotationController> interpreterProvider;

    public InterpreterProvider(AnnotationModule module, Provider<TouchAnnotationController> interpreterProvider) {
        this.module = module;
        this.interpreterProvider = interpreterProvider;
    }

    @Override
    public Object get() {
        AnnotationModule module = this.module;
        TouchAnnotationController interpreter = this.interpreterProvider.get();
        Objects.requireNonNull(module);
        Intrinsics.checkNotNullParameter(interpreter, "interpreter");
        return interpreter;
    }
}
