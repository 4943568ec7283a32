package com.lanmezo.universal.internal.messaging;

/**
 * The private constructor lets only the nested Outgoing and Incoming classes extend Message; all
 * fields except Incoming.read are final.
 */
public abstract class Message {

    public final String content;
    public final String uid;
    public final String role;
    public final long timestamp;

    private Message(long timestamp, String uid, String content, String role) {
        this.timestamp = timestamp;
        this.uid = uid;
        this.content = content;
        this.role = role;
    }

    public static final class Outgoing extends Message {

        public Outgoing(long timestamp, String uid, String content, String role) {
            super(timestamp, uid, content, role);
        }
    }

    public static final class Incoming extends Message {

        /**
         * Starts false; the messages dialog sets it to true when the message arrives while it is
         * open.
         */
        public boolean read = false;

        public Incoming(long timestamp, String uid, String content, String role) {
            super(timestamp, uid, content, role);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Incoming{timestamp=");
            sb.append(timestamp);
            sb.append(", role=");
            sb.append(role).append('\'').append(", content='");
            sb.append(content).append('\'').append(", uid='");
            sb.append(uid).append('\'').append(", read=");
            sb.append(read);
            sb.append('}');
            return sb.toString();
        }
    }
}
