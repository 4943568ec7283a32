/*
 * Holds one chat message's text, sender uid, role, author name and timestamp as final fields. The
 * private constructor lets only the nested Outgoing and Incoming classes extend it, so every
 * Message is one of those two. Incoming adds mutable read and cleared flags that callers set after
 * the message is created.
 */
package com.lanmezo.universal.internal.messaging;

public abstract class Message {

    public final String content;
    public final String uid;
    public final String role;
    public final long timestamp;
    /**
     * Display name of the author, or null when unknown.
     */
    public final String name;

    /**
     * Being private, this is reachable only from code inside Message, which closes the type to
     * other subclasses.
     */
    private Message(long timestamp, String uid, String content, String role, String name) {
        this.timestamp = timestamp;
        this.uid = uid;
        this.content = content;
        this.role = role;
        this.name = name;
    }

    public static final class Outgoing extends Message {

        public Outgoing(long timestamp, String uid, String content, String role, String name) {
            super(timestamp, uid, content, role, name);
        }
    }

    public static final class Incoming extends Message {

        /**
         * MessagesDialogFragment sets this to true when it receives the message while the dialog
         * is open.
         */
        public boolean read = false;
        /**
         * Set when the message overlay is cleared, so the message is no longer shown there.
         */
        public boolean cleared = false;

        public Incoming(long timestamp, String uid, String content, String role, String name) {
            super(timestamp, uid, content, role, name);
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
