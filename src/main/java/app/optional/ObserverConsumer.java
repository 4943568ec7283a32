/*
 * Consumer that forwards each accepted item to the wrapped observer's onNext; it never signals
 * completion or errors.
 */
package app.optional;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.functions.Consumer;

public final class ObserverConsumer<T> implements Consumer {

    public final Observer observer;

    @Override
    public final void accept(Object t) {
        observer.onNext(t);
    }

    public ObserverConsumer(Observer observer) {
        this.observer = observer;
    }
}
