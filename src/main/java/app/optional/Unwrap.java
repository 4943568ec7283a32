/*
 * Maps an Optional to its value and throws NoSuchElementException when it is empty. Filtering with
 * NonNullPredicate first keeps empty values from reaching it.
 */
package app.optional;

import io.reactivex.rxjava3.functions.Function;

import java.util.NoSuchElementException;

public final class Unwrap<T, R> implements Function {

    public static final Unwrap INSTANCE = new Unwrap<>();

    @Override
    public final Object apply(Object t) {
        Object value = ((Optional) t).value;
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
