package app.optional;

import l.a.a.e.g;

/**
 * Passes only Optionals that hold a value.
 */
public final class NonNullPredicate<T> implements g {

    public static final NonNullPredicate INSTANCE = new NonNullPredicate<>();

    @Override
    public final boolean a(Object t) {
        // A non-Optional argument throws ClassCastException.
        return ((Optional) t).value != null;
    }
}
