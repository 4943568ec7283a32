/*
 * Runnable that keeps a payload, its sequence id and the target uid, and passes all three to the
 * native out-of-band data-channel send when run.
 */
package app.call2;

import net.midanex.sdk.Jni;

public class SendOutOfBandTask implements Runnable {
    public final byte[] payload;
    public final int id;
    public final String uid;

    public SendOutOfBandTask(DataChannel.ExecutorHolder.Impl impl, byte[] payload, int id, String uid) {
        this.payload = payload;
        this.id = id;
        this.uid = uid;
    }

    @Override
    public void run() {
        Jni.nDataChannelSendOutOfBand(payload, id, uid);
    }
}
