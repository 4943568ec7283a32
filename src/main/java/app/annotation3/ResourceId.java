/*
 * Immutable int wrapper for a resource id, equal, hashed and printed by its value, with any int
 * accepted.
 */
package app.annotation3;

import e.b.a.util.StringUtils;

public final class ResourceId {

    public final int value;

    public ResourceId(int value) {
        this.value = value;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceId)) return false;
        final ResourceId other = (ResourceId) o;
        return this.value == other.value;
    }

    /**
     * AnnotationParameters.hashCode reads value directly rather than calling this method, so both
     * must stay the same int.
     */
    @Override public int hashCode() {
        return value;
    }

    @Override public String toString() {
        return StringUtils.appendIntString(StringUtils.newBuilder("ResourceId(value="), value, ")");
    }
}
