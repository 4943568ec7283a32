/*
 * Returns the EventMessageMapper from its provider as it is, after null-checking it and the
 * module. No wrapping or copying happens here.
 */
package app.annotation;

import java.util.Objects;

import javax.inject.Provider;

import app.event.codec.EventMessageMapper;
import kotlin.jvm.internal.Intrinsics;

public final class ParserProvider implements Provider {
    public final AnnotationModule module;
    public final Provider<EventMessageMapper> parserProvider;

    public ParserProvider(AnnotationModule module, Provider<EventMessageMapper> parserProvider) {
        this.module = module;
        this.parserProvider = parserProvider;
    }

    @Override
    public Object get() {
        AnnotationModule module = this.module;
        EventMessageMapper parser = this.parserProvider.get();
        Objects.requireNonNull(module);
        Intrinsics.checkNotNullParameter(parser, "parser");
        return parser;
    }
}
