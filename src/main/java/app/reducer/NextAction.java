/*
 * Singleton action that FunctionEffect emits after running its command.
 */
package app.reducer;

public final class NextAction implements Action {
    public static final NextAction INSTANCE = new NextAction();
}
