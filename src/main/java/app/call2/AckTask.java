/*
 * Runnable that holds an acknowledgement's uid, sequence and status and passes all three to the
 * native data-channel acknowledgement call when an executor runs it.
 */
package app.call2;

import net.midanex.sdk.Jni;

public class AckTask implements Runnable {
    public final String uid;
    public final int sequence;
    public final int status;

    public AckTask(DataChannel.ExecutorHolder.Impl impl, String uid, int sequence, int status) {
        this.uid = uid;
        this.sequence = sequence;
        this.status = status;
    }

    @Override
    public void run() {
        Jni.nDataChannelAck(uid, sequence, status);
    }
}
