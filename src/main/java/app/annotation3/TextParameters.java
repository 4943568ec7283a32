/*
 * Immutable text content for an annotation: a position paired with a message, both required by the
 * constructor's null checks. Equality combines the position's value-based comparison with the
 * string's content comparison, so two instances built from equal coordinates and equal text are
 * equal.
 */
package app.annotation3;

import e.b.a.util.StringUtils;
import kotlin.jvm.internal.Intrinsics;

public final class TextParameters {

    public final AnnotationPosition position;
    public final String message;

    public TextParameters(AnnotationPosition position, String message) {
        Intrinsics.checkNotNullParameter(position, "position");
        Intrinsics.checkNotNullParameter(message, "message");
        this.position = position;
        this.message = message;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextParameters)) return false;
        final TextParameters other = (TextParameters) o;
        return Intrinsics.areEqual(this.position, other.position)
            && Intrinsics.areEqual(this.message, other.message);
    }

    /**
     * The null guards never fire, because both fields are checked in the constructor. The result
     * is 31 * position hash + message hash.
     */
    @Override public int hashCode() {
        int result = 0;
        result = 31 * result + (position != null ? position.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return StringUtils.appendTwo(StringUtils.newBuilder("TextParameters(position=").append(position).append(", message="), message, ")");
    }
}
