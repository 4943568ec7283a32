/*
 * Zero-argument callback that closes the history by calling close on the configurator's
 * Dismissible. StoreConfigurator registers it as the command run for HideAction.
 */
package app.history;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CloseCallback extends Lambda<Unit> implements Function0<Unit> {

    public final HistoryInteractor.StoreConfigurator configurator;

    public CloseCallback(HistoryInteractor.StoreConfigurator configurator) {
        super(0);
        this.configurator = configurator;
    }

    @Override
    public Unit invoke() {
        this.configurator.coordinator.close();
        return Unit.INSTANCE;
    }
}
