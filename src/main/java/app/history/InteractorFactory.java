/*
 * Provider that forwards to the injected BaseStore provider and returns whatever it yields without
 * building anything. This exposes the history store through this factory.
 */
package app.history;

import app.reducer.BaseStore;

import javax.inject.Provider;

public final class InteractorFactory implements Provider
{
    public final HistoryComponent.Dependencies module;
    public final Provider<BaseStore<HistoryState>> interactorProvider;

    public InteractorFactory(HistoryComponent.Dependencies module, Provider<BaseStore<HistoryState>> interactorProvider) {
        this.module = module;
        this.interactorProvider = interactorProvider;
    }

    @Override
    public Object get() {
        return this.interactorProvider.get();
    }
}
