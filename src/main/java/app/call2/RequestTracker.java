/*
 * Holds at most one pending Request. cancel marks it cancelled and drops the reference, so code
 * still holding that Request sees the cancellation through its flag.
 */
package app.call2;

import app.util.Logger2;
import net.midanex.sdk.Rtcc;

public class RequestTracker {

    public static final Logger2 log = Logger2.forCategory(Logger2.LogCategory.ACD);

    public final Rtcc rtcc;
    public Request pending;

    public RequestTracker(Rtcc rtcc, NoOp noOp) {
        this.rtcc = rtcc;
    }

    /**
     * With nothing pending this does nothing, so repeated calls are harmless.
     */
    public void cancel() {
        if (pending != null) {
            pending.cancelled = true;
            pending = null;
        }
    }

    /**
     * Mutable record of one request; toString lists every field for logging.
     */
    public static class Request {
        public int index;
        public int length;
        public boolean cancelled;
        public boolean ready;
        public String uid;

        @Override
        public String toString() {
            return "Request{" +
                    "index=" + index +
                    ", length=" + length +
                    ", cancelled=" + cancelled +
                    ", ready=" + ready +
                    ", uid='" + uid + '\'' +
                    '}';
        }
    }

    public interface NoOp {

        NoOp INSTANCE = new NoOp() {

        };

    }

}
