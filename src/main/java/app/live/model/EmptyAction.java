/*
 * An action with no data, shared through its single INSTANCE.
 */
package app.live.model;

import app.reducer.Action;

public final class EmptyAction
        implements Action {
    public static final EmptyAction INSTANCE = new EmptyAction();
}
