package app.optional;

import f.w.c.f_2;
import f.w.c.j_2;

import java.util.Arrays;

/**
 * Immutable holder whose empty state is a null value; there is no separate empty flag.
 */
public final class Optional<T> {

    public final T value;

    /**
     * The marker argument is ignored; the cast is unchecked, so a wrong type fails only when the
     * value is read.
     */
    public Optional(Object value, f_2 marker) {
        this.value = (T) value;
    }

    @Override
    public String toString() {
        if (value == null) {
            return "Optional.empty";
        }
        // The value is wrapped in a one-element array so it fills the single format slot.
        String s = String.format("Optional[%s]", Arrays.copyOf(new Object[]{value}, 1));
        j_2.d(s, "java.lang.String.format(format, *args)");
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if ((o instanceof Optional)) {
                // Two Optionals are equal when their values are equal, and two empty ones are
                // equal.
                return j_2.a(value, ((Optional) o).value);
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        T t = value;
        // An empty Optional hashes to zero.
        return t != null ? t.hashCode() : 0;
    }
}
