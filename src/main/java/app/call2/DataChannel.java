/*
 * Checks data-channel payloads and connection state, then queues the native send on a
 * single-thread executor, so sends leave the caller's thread and run in submission order. send
 * targets a uid with a sequence number and needs a connected rtcc and a registered user;
 * sendInBand needs an active call. Bad arguments throw, while a wrong state returns false and
 * nothing is queued.
 */
package app.call2;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.FieldFormat;
import app.util.Logger2;
import app.util.Preconditions;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public class DataChannel {

    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.DATA_CHANNEL);
    // ================================================================================
    //  Fields
    // ================================================================================

    public final Rtcc rtcc;

    /**
     * Both send methods cast this to ExecutorHolder.Impl, so it must be an Impl, such as
     * ExecutorHolder.INSTANCE.
     */
    public final ExecutorHolder executorHolder;

    /**
     * Shared zero-length result for payloads of any other type.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    // ================================================================================
    //  Constructors
    // ================================================================================

    public DataChannel(final Rtcc rtcc, ExecutorHolder executorHolder) {
        this.rtcc = rtcc;
        this.executorHolder = executorHolder;
    }

    // ================================================================================
    //  Sending
    // ================================================================================

    public boolean send(final Object payload, final int sequence, final String uid) {

        if (LOG.debugEnabled) {
            LOG.debug("send(payload=%s, id=%d, uid=%s)", toText(payload), sequence, uid);
        }

        // Arguments are checked before state, so a bad payload or uid throws even when not
        // connected.
        if (payload == null) {
            throw Preconditions.nullArgument("[payload] must not be null");
        } else if (!(payload instanceof String) && !(payload instanceof byte[])) {
            throw Preconditions.illegalArgument("[payload] type must be String or String[]");
        }

        // The 1536 limit counts encoded bytes, not characters. A 1536-byte array passes and 1537
        // bytes throws, and a String of multi-byte characters reaches the limit with fewer
        // characters.
        final byte[] bytes = toBytes(payload);
        final int bytesLen = bytes.length;
        if (bytesLen > 1536)
            throw Preconditions.illegalArgument(String.format(Locale.US, "[payload] length must be in range [0 - %d] but is [%d]", 1536, bytesLen));
        else if (uid == null) {
            throw Preconditions.nullArgument("[uid] must not be null");
        } else if (!FieldFormat.UID.isValid(uid)) {
            throw Preconditions.illegalArgument(String.format("[uid] must be [%s] but is [%s]", FieldFormat.UID, uid));
        } else if (!Preconditions.checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        } else if (!Preconditions.checkUserStatus(LOG, rtcc.user(), User.RegistrationState.REGISTERED)) {
            return false;
        }

        ((ExecutorHolder.Impl) executorHolder).executor.execute(new SendOutOfBandTask((ExecutorHolder.Impl) executorHolder, bytes, sequence, uid));
        // true only means the task was queued; the native send happens later on the executor
        // thread.
        return true;
    }

    public boolean sendInBand(final Object payload) {

        if (LOG.debugEnabled) {
            LOG.debug("sendInBand(payload=%s)", toText(payload));
        }

        if (payload == null) {
            throw Preconditions.nullArgument("[payload] must not be null");
        } else if (!(payload instanceof String) && !(payload instanceof byte[])) {
            throw Preconditions.illegalArgument("[payload] type must be String or String[]");
        }

        final byte[] bytes = toBytes(payload);
        final int bytesLen = bytes.length;
        if (bytesLen > 1536)
            throw Preconditions.illegalArgument(String.format(Locale.US, "[payload] length must be in range [0 - %d] but is [%d]", 1536, bytesLen));
        else if (!Preconditions.checkRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return false;
        }

        // In-band sends skip the uid and registration checks but require the current call to be
        // ACTIVE.
        final Call call = rtcc.call().call;
        if (rtcc.call().call == null) {
            if (LOG.warnEnabled) {
                Log.w(LOG.tag, "Precondition: A [call] must exist");
            }
            return false;
        } else if (!Preconditions.checkCallStatus(LOG, call, Call.CallStatus.ACTIVE)) {
            return false;
        }

        ((ExecutorHolder.Impl) executorHolder).executor.execute(new SendInBandTask((ExecutorHolder.Impl) executorHolder, bytes));
        return true;
    }

    // ================================================================================
    //  Utility functions
    // ================================================================================

    public static byte[] toBytes(Object payload) {
        // Strings are encoded with the platform default charset. A byte[] is returned as the same
        // array, so callers must not change it after sending until the task has run.
        if (payload instanceof String) {
            return ((String) payload).getBytes();
        } else if (payload instanceof byte[]) {
            return (byte[]) payload;
        } else {
            return EMPTY_BYTES;
        }
    }

    public static String toText(Object payload) {
        // Used for debug logging; bytes are decoded with the default charset, so binary payloads
        // may print as unreadable text.
        if (payload == null) {
            return null;
        } else if (payload instanceof byte[]) {
            return new String((byte[]) payload);
        }
        return String.valueOf(payload);
    }

    // ================================================================================
    //  Interface definitions
    // ================================================================================

    public interface ExecutorHolder {
        /**
         * One shared Impl whose executor has a single thread, so all sends that use it run one at
         * a time in order.
         */
        ExecutorHolder INSTANCE = new Impl();

        class Impl implements ExecutorHolder {
            public final ExecutorService executor = Executors.newSingleThreadExecutor();
        }
    }
}
