/*
 * Builds a SettingsRepositoryImpl from the settings service and settings URL that its two
 * providers supply, creating a new repository on each get call. The module is held only to be
 * null-checked.
 */
package app.annotation;

import java.util.Objects;

import javax.inject.Provider;

import app.network.settings.SettingsRepositoryImpl;
import app.network.settings.SettingsService;
import kotlin.jvm.internal.Intrinsics;

public final class ApiClientFactory implements Provider {
    public final AnnotationModule module;
    public final Provider<SettingsService> apiProvider;
    public final Provider<AnnotationView.SettingsUrl> urlProvider;

    public ApiClientFactory(AnnotationModule module, Provider<SettingsService> apiProvider, Provider<AnnotationView.SettingsUrl> urlProvider) {
        this.module = module;
        this.apiProvider = apiProvider;
        this.urlProvider = urlProvider;
    }

    @Override
    public Object get() {
        AnnotationModule module = this.module;
        // Both dependencies are pulled before any check, so a failure inside either provider
        // surfaces before the module check does.
        SettingsService api = this.apiProvider.get();
        AnnotationView.SettingsUrl url = this.urlProvider.get();
        Objects.requireNonNull(module);
        Intrinsics.checkNotNullParameter(api, "api");
        Intrinsics.checkNotNullParameter(url, "url");
        return new SettingsRepositoryImpl(api, url);
    }
}
