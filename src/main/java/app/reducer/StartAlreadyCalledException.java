/*
 * IllegalStateException with a fixed message saying the start function was already called.
 */
package app.reducer;

public final class StartAlreadyCalledException extends IllegalStateException{
    public StartAlreadyCalledException(){
        super("Start function already called");
    }
}
