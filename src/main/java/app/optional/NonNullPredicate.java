/*
 * Predicate that passes only Optional values holding a non-null value; any other input type throws
 * ClassCastException.
 */
package app.optional;

import io.reactivex.rxjava3.functions.Predicate;

public final class NonNullPredicate<T> implements Predicate {

    public static final NonNullPredicate INSTANCE = new NonNullPredicate<>();

    @Override
    public final boolean test(Object t) {
        return ((Optional) t).value != null;
    }
}
