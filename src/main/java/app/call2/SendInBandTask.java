/*
 * Runnable that hands one payload to the native in-band data-channel send when an executor runs
 * it.
 */
package app.call2;

import net.midanex.sdk.Jni;

public class SendInBandTask implements Runnable {
    public final byte[] payload;

    public SendInBandTask(DataChannel.ExecutorHolder.Impl impl, byte[] payload) {
        this.payload = payload;
    }

    @Override
    public void run() {
        Jni.nDataChannelSendInBand(payload);
    }
}
