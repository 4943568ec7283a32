/*
 * Reducer for UpdateState that ignores the previous state and returns a new HistoryState holding
 * the action's sentence list, so each update fully replaces the history.
 */
package app.history;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class StateReducer extends Lambda<HistoryState> implements Function2<HistoryState, HistoryInteractor.UpdateState,
        HistoryState> {

    public static final StateReducer INSTANCE = new StateReducer();

    public StateReducer() {
        super(2);
    }

    @Override
    public HistoryState invoke(HistoryState state, HistoryInteractor.UpdateState it) {
        HistoryState copy;
        copy = new HistoryState(it.sentences);
        return copy;
    }
}
