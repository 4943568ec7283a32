/*
 * Constructs a fresh HistoryFeature on every get, combining the history component it coordinates
 * with the CloseHistory hook it calls when closing. Both dependencies come from providers that are
 * resolved only when get runs.
 */
package app.history;

import app.room.RoomView.CloseHistory;

import javax.inject.Provider;

public final class FeatureImplFactory implements Provider
{
    public final HistoryComponent.Dependencies module;
    public final Provider<HistoryComponent> componentProvider;
    public final Provider<CloseHistory> closeFeatureProvider;

    public FeatureImplFactory(HistoryComponent.Dependencies module, Provider<HistoryComponent> componentProvider, Provider<CloseHistory> closeFeatureProvider) {
        this.module = module;
        this.componentProvider = componentProvider;
        this.closeFeatureProvider = closeFeatureProvider;
    }

    @Override
    public Object get() {
        return new HistoryFeature(this.componentProvider.get(), this.closeFeatureProvider.get());
    }
}
