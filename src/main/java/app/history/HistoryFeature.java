/*
 * Coordinates the history screen's lifecycle. Starting attaches the component's view, and
 * resetting detaches the view and then disposes the store. Closing delegates to the CloseHistory
 * hook's lambda.
 */
package app.history;

import app.coordinator.Coordinator;
import app.room.RoomView.CloseHistory;

public final class HistoryFeature extends Coordinator<HistoryComponent> implements Dismissible {

    public final CloseHistory closeFeature;

    public HistoryFeature(HistoryComponent component, CloseHistory closeFeature) {
        super(component);
        this.closeFeature = closeFeature;
    }

    @Override
    public void close() {
        this.closeFeature.lambda.invoke();
    }

    @Override
    public void onReset() {
        this.owner.getView().detach();
        this.owner.getInteractor().dispose();
    }

    @Override
    public void onStart() {
        this.owner.getView().attach();
    }
}
