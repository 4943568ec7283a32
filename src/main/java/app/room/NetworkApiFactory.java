/*
 * Provides the LanguageService found in a ServiceLocator, fetching the locator before
 * null-checking the module.
 */
package app.room;

import app.live.data.LanguageService;
import app.lookup.ServiceLocator;

import java.util.Objects;

import javax.inject.Provider;

public final class NetworkApiFactory implements Provider {

    public final TranslationComponent.ComponentModule module;
    public final Provider<ServiceLocator> networkConnectorProvider;

    public NetworkApiFactory(TranslationComponent.ComponentModule module, Provider<ServiceLocator> networkConnectorProvider) {
        this.module = module;
        this.networkConnectorProvider = networkConnectorProvider;
    }

    @Override
    public Object get() {
        TranslationComponent.ComponentModule module = this.module;
        ServiceLocator networkConnector = networkConnectorProvider.get();
        Objects.requireNonNull(module);
        LanguageService networkApi = networkConnector.find(LanguageService.class);
        // If find returns null this throws NullPointerException with this message, so the provider
        // never hands out null.
        Objects.requireNonNull(networkApi, "Cannot return null from a non-@Nullable @Provides method");
        return networkApi;
    }
}
