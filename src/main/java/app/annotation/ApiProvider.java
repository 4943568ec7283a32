/*
 * Supplies the SettingsService by looking it up in the ServiceLocator that its provider returns.
 * The module is held only to be null-checked.
 */
package app.annotation;

import java.util.Objects;

import javax.inject.Provider;

import app.lookup.ServiceLocator;
import app.network.settings.SettingsService;
import kotlin.jvm.internal.Intrinsics;

public final class ApiProvider implements Provider {
    public final AnnotationModule module;
    public final Provider<ServiceLocator> networkConnectorProvider;

    public ApiProvider(AnnotationModule module, Provider<ServiceLocator> networkConnectorProvider) {
        this.module = module;
        this.networkConnectorProvider = networkConnectorProvider;
    }

    @Override
    public Object get() {
        AnnotationModule module = this.module;
        ServiceLocator networkConnector = this.networkConnectorProvider.get();
        Objects.requireNonNull(module);
        Intrinsics.checkNotNullParameter(networkConnector, "networkConnector");
        // If the lookup returns null, the next line throws NullPointerException with the
        // non-@Nullable @Provides message instead of passing null on.
        SettingsService settingsService = networkConnector.find(SettingsService.class);
        Objects.requireNonNull(settingsService, "Cannot return null from a non-@Nullable @Provides method");
        return settingsService;
    }
}
