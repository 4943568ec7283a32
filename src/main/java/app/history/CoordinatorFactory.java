/*
 * Provider that returns whatever the injected HistoryFeature provider yields, so the
 * HistoryFeature serves as the coordinator. get builds nothing itself.
 */
package app.history;

import javax.inject.Provider;

public final class CoordinatorFactory implements Provider
{
    public final HistoryComponent.Dependencies module;
    public final Provider<HistoryFeature> coordinatorImplProvider;

    public CoordinatorFactory(HistoryComponent.Dependencies module, Provider<HistoryFeature> coordinatorImplProvider) {
        this.module = module;
        this.coordinatorImplProvider = coordinatorImplProvider;
    }

    @Override
    public Object get() {
        return this.coordinatorImplProvider.get();
    }
}
