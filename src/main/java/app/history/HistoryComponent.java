/*
 * Exposes the history store and view so the coordinator can drive their lifecycle.
 */
package app.history;

import app.reducer.BaseStore;

public interface HistoryComponent {
    BaseStore<HistoryState> getInteractor();

    HistoryView getView();

    public interface Listener {
    }

    public static final class Dependencies {
    }
}
