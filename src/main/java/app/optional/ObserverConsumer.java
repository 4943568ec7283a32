package app.optional;

/**
 * Forwards each received item to the wrapped observer.
 */
public final class ObserverConsumer<T> implements l.a.a.e.d {

    public final l.a.a.b.f_2 observer;

    @Override
    public final void a(Object t) {
        observer.e(t);
    }

    public ObserverConsumer(l.a.a.b.f_2 observer) {
        this.observer = observer;
    }
}
