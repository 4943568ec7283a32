/*
 * Builds a new SettingsInteractorImpl on each get call, using the AnnotationProvider its provider
 * supplies as the repository. The module is held only to be null-checked.
 */
package app.annotation;

import java.util.Objects;

import javax.inject.Provider;

import app.annotation2.AnnotationProvider;
import app.settings.SettingsInteractorImpl;
import kotlin.jvm.internal.Intrinsics;

public final class RepositoryInteractorFactory implements Provider {
    public final AnnotationModule module;
    public final Provider<AnnotationProvider> repositoryProvider;

    public RepositoryInteractorFactory(AnnotationModule module, Provider<AnnotationProvider> repositoryProvider) {
        this.module = module;
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public Object get() {
        AnnotationModule module = this.module;
        AnnotationProvider repository = this.repositoryProvider.get();
        Objects.requireNonNull(module);
        Intrinsics.checkNotNullParameter(repository, "repository");
        return new SettingsInteractorImpl(repository);
    }
}
