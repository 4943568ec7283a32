/*
 * Minimal nullable wrapper: ofNullable stores any value, including null, which counts as empty. An
 * empty wrapper prints as Optional.empty and any other as Optional[value]. Equality and hashing
 * follow the wrapped value, so two empties are equal and hash to 0.
 */
package app.optional;

import androidx.annotation.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class Optional<T> {

    public final T value;

    /**
     * The marker argument is ignored; ofNullable passes null for it.
     */
    public Optional(Object value, DefaultConstructorMarker marker) {
        this.value = (T) value;
    }

    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return new Optional<>(value, null);
    }

    @Override
    public String toString() {
        if (value == null) {
            return "Optional.empty";
        }
        String s = String.format("Optional[%s]", Arrays.copyOf(new Object[]{value}, 1));
        Intrinsics.checkNotNullExpressionValue(s, "java.lang.String.format(format, *args)");
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if ((o instanceof Optional)) {
                return Intrinsics.areEqual(value, ((Optional) o).value);
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        T t = value;
        return t != null ? t.hashCode() : 0;
    }
}
