/*
 * Builds a new HistoryInteractor on each get call, pulling the close target and the transcript
 * store from their providers at that moment. The transcript store is the source the interactor
 * maps into history state.
 */
package app.history;

import app.live.model.TranscriptState;
import app.reducer.Store;

import javax.inject.Provider;

public final class FeatureFactory implements Provider
{
    public final HistoryComponent.Dependencies module;
    public final Provider<Dismissible> coordinatorProvider;
    public final Provider<Store<TranscriptState>> interactorProvider;

    public FeatureFactory(HistoryComponent.Dependencies module, Provider<Dismissible> coordinatorProvider, Provider<Store<TranscriptState>> interactorProvider) {
        this.module = module;
        this.coordinatorProvider = coordinatorProvider;
        this.interactorProvider = interactorProvider;
    }

    @Override
    public Object get() {
        return new HistoryInteractor(this.coordinatorProvider.get(), this.interactorProvider.get());
    }
}
