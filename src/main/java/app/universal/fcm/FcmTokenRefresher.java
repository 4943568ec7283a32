package app.universal.fcm;

import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class FcmTokenRefresher implements Runnable {
    public FcmTokenRefresher(final FcmManager fcmManager) {
        // Nothing to do
    }

    @Override
    public void run() {
        try {
            final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            // Running on the main thread is refused by throwing, which goes to the same log path
            // as real I/O errors.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                throw new IOException("MAIN_THREAD");
            }
            final String token = FirebaseInstanceId.l();
            instanceId.d(instanceId.d.d(token));

            instanceId.p();
        } catch (IOException e) {
            // Failures are only logged; the task does not retry.
            FcmManager.LOG.exception(e);
        }
    }

}
