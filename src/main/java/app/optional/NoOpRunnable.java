package app.optional;

/**
 * Shared callback that does nothing when run.
 */
public final class NoOpRunnable implements l.a.a.e.a {

    public static final NoOpRunnable INSTANCE = new NoOpRunnable();

    @Override
    public final void run() {
    }
}
