/*
 * Deletes the Firebase instance ID when run, which invalidates its tokens, and logs an IOException
 * to the FCM logger instead of throwing it.
 */
package app.universal.fcm;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class FcmTokenRefresher implements Runnable {
    public FcmTokenRefresher(final FcmManager fcmManager) {
        // Nothing to do
    }

    @Override
    public void run() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            FcmManager.LOG.error(e);
        }
    }

}
