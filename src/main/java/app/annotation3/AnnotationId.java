/*
 * Identifies an annotation as either the shared Empty singleton or a Specific numeric id. Specific
 * compares and hashes by its int. Empty does not override equals, so only the same instance
 * matches, and code should use INSTANCE. next() builds a fresh id one higher.
 */
package app.annotation3;

import e.b.a.util.StringUtils;

public abstract class AnnotationId {

    public AnnotationId() {}

    public static final class Empty extends AnnotationId {
        public static final Empty INSTANCE = new Empty();

        public Empty() {
            super();
        }
    }

    public static final class Specific extends AnnotationId {
        public final int id;

        public Specific(int id) {
            super();
            this.id = id;
        }

        /**
         * Returns a new object and leaves this one unchanged: id 5 gives Specific(id=6).
         * Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
         */
        public final Specific next() {
            return new Specific(this.id + 1);
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Specific)) return false;
            final Specific other = (Specific) o;
            return this.id == other.id;
        }

        @Override public int hashCode() {
            return id;
        }

        @Override public String toString() {
            return StringUtils.appendIntString(StringUtils.newBuilder("Specific(id="), id, ")");
        }
    }
}
