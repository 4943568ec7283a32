/*
 * RxJava predicate that rejects NextAction and accepts any other action; a value that is not an
 * Action throws ClassCastException.
 */
package app.reducer;

import io.reactivex.rxjava3.functions.Predicate;

public final class NoActionFilter<T> implements Predicate {
    public static final NoActionFilter INSTANCE = new NoActionFilter<>();

    @Override
    public boolean test(Object t) {
        Action a = ((Action) t) ;
        return  !(a instanceof NextAction);

    }
}
