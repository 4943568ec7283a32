/*
 * Stateless action singleton that HistoryView emits when the sheet becomes hidden.
 */
package app.history;

import app.reducer.Action;

public final class HideAction implements Action {
    public static final HideAction INSTANCE = new HideAction();
}
