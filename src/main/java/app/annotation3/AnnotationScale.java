/*
 * Immutable integer percentage for an annotation's scale, compared, hashed and printed by its
 * value alone. The constructor accepts any int, including zero and negative values.
 */
package app.annotation3;

import e.b.a.util.StringUtils;

public final class AnnotationScale {

    public final int percentage;

    public AnnotationScale(int percentage) {
        this.percentage = percentage;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnnotationScale)) return false;
        final AnnotationScale other = (AnnotationScale) o;
        return this.percentage == other.percentage;
    }

    @Override public int hashCode() {
        // The hash is the percentage itself, so 150 hashes to 150.
        return percentage;
    }

    @Override public String toString() {
        return StringUtils.appendIntString(StringUtils.newBuilder("AnnotationScale(percentage="), percentage, ")");
    }
}
