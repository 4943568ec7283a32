/*
 * Immutable wrapper for an integer rotation that compares, hashes and prints by that single int.
 * No range is enforced, so any int is accepted.
 */
package app.annotation3;

import e.b.a.util.StringUtils;

public final class AnnotationRotation {

    public final int value;

    public AnnotationRotation(int value) {
        this.value = value;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnnotationRotation)) return false;
        final AnnotationRotation other = (AnnotationRotation) o;
        return this.value == other.value;
    }

    @Override public int hashCode() {
        // The hash is the value itself, so rotation 90 hashes to 90.
        return value;
    }

    @Override public String toString() {
        return StringUtils.appendIntString(StringUtils.newBuilder("AnnotationRotation(value="), value, ")");
    }
}
