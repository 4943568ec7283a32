/*
 * Creates a new HistoryView on every get, built on the root view group from one provider and bound
 * to the history store from the other. Both providers are resolved only when get is called.
 */
package app.history;

import android.view.ViewGroup;

import app.reducer.Store;

import javax.inject.Provider;

public final class ViewFactory implements Provider
{
    public final HistoryComponent.Dependencies module;
    public final Provider<ViewGroup> rootViewProvider;
    public final Provider<Store<HistoryState>> interactorProvider;

    public ViewFactory(HistoryComponent.Dependencies module, Provider<ViewGroup> rootViewProvider, Provider<Store<HistoryState>> interactorProvider) {
        this.module = module;
        this.rootViewProvider = rootViewProvider;
        this.interactorProvider = interactorProvider;
    }

    @Override
    public Object get() {
        return new HistoryView(this.rootViewProvider.get(), this.interactorProvider.get());
    }
}
