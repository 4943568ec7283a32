/*
 * Sends each recovered error to one place: AppContext.errorHandler once it is set, otherwise
 * Universal's log; a plain message is first wrapped in an IllegalStateException.
 */
package app.call;

/**
 * Reports errors that the SDK recovers from to {@link AppContext#errorHandler}, which
 * {@link Universal} sets; before that they are only logged.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(Throwable error) {
        if (AppContext.errorHandler != null) {
            AppContext.errorHandler.accept(error);
        } else {
            Universal.LOG.error(error);
        }
    }

    public static void report(String message) {
        report(new IllegalStateException(message));
    }
}
