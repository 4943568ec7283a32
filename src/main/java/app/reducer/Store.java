package app.reducer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * actions() is the action stream that the store reduces; getState() is the reduced state stream.
 */
public interface Store<S> {
    Subject<Action> actions();

    Observable<S> getState();
}
