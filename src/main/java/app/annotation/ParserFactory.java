/*
 * Builds a new EventMessageMapper on each get call from the touch handler's ModeSource and the
 * SenderIdGetter that its providers supply. The module is held only to be null-checked.
 * AnnotationPresenter reads annotatedEvents from an EventMessageMapper of this type and pushes
 * sendMessage input into its messageSubject.
 */
package app.annotation;

import java.util.Objects;

import javax.inject.Provider;

import annotation.touch.TouchHandler;
import app.event.codec.EventMessageMapper;
import kotlin.jvm.internal.Intrinsics;

public final class ParserFactory implements Provider {
    public final AnnotationModule module;
    public final Provider<TouchHandler.ModeSource> eventInterpreterProvider;
    public final Provider<AnnotationView.SenderIdGetter> senderIdGetterProvider;

    public ParserFactory(AnnotationModule module, Provider<TouchHandler.ModeSource> eventInterpreterProvider, Provider<AnnotationView.SenderIdGetter> senderIdGetterProvider) {
        this.module = module;
        this.eventInterpreterProvider = eventInterpreterProvider;
        this.senderIdGetterProvider = senderIdGetterProvider;
    }

    @Override
    public Object get() {
        AnnotationModule module = this.module;
        TouchHandler.ModeSource eventInterpreter = this.eventInterpreterProvider.get();
        AnnotationView.SenderIdGetter senderIdGetter = this.senderIdGetterProvider.get();
        Objects.requireNonNull(module);
        Intrinsics.checkNotNullParameter(eventInterpreter, "eventInterpreter");
        Intrinsics.checkNotNullParameter(senderIdGetter, "senderIdGetter");
        return new EventMessageMapper(eventInterpreter, senderIdGetter);
    }
}
