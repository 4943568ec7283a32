package app.annotation;

import dagger.Module;

/**
 * Module of the annotation graph; the factories and providers of this package take it as their
 * owner, it holds no state of its own.
 */
@Module
public final class AnnotationModule {
}
