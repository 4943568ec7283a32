package app.optional;

/**
 * Error consumer that swallows every throwable it receives.
 */
public final class ThrowableSink<T> implements l.a.a.e.d {

    public static final ThrowableSink INSTANCE = new ThrowableSink<>();

    @Override
    public void a(Object t) {
        // The error is ignored.
        Throwable error = (Throwable) t;
    }
}
