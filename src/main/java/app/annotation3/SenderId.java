/*
 * Identifies the sender of an annotation as either the Empty singleton or a Remote sender with an
 * int id. Remote compares and hashes by that id. Empty keeps Object identity equality and the
 * default toString, so only the shared INSTANCE reliably matches itself.
 */
package app.annotation3;

import e.b.a.util.StringUtils;

public abstract class SenderId {

    public SenderId() {}

    public static final class Empty extends SenderId {
        public static final Empty INSTANCE = new Empty();

        public Empty() {
            super();
        }
    }

    public static final class Remote extends SenderId {
        public final int id;

        public Remote(int id) {
            super();
            this.id = id;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Remote)) return false;
            final Remote other = (Remote) o;
            return this.id == other.id;
        }

        @Override public int hashCode() {
            return id;
        }

        @Override public String toString() {
            return StringUtils.appendIntString(StringUtils.newBuilder("Remote(id="), id, ")");
        }
    }
}
