package app.reducer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

/**
 * actions() is the outgoing action stream; getState() is the reduced state stream.
 */
public interface Store<S> {
    ObservableSource<Action> actions();

    Observable<S> getState();
}
