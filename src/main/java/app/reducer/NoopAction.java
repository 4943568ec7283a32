/*
 * Stateless singleton action; it is compared by identity, since it overrides no equals.
 */
package app.reducer;

public final class NoopAction implements Action{
    public static final NoopAction INSTANCE = new NoopAction();
}
