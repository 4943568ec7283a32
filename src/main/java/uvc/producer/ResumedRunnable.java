/*
 * Relays the end of a USB camera hold to the preview view's camera callback, which is looked up
 * through the producer's weak reference when the runnable runs.
 */
package uvc.producer;

import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;

import java.lang.ref.WeakReference;

/**
 * Posted on the main thread once the USB camera is live again after a hold.
 */
public class ResumedRunnable implements Runnable {

    public final UvcVideoProducer producer;

    public ResumedRunnable(UvcVideoProducer producer) {
        this.producer = producer;
    }

    @Override
    public void run() {
        final WeakReference<MyVideoProducerCameraView.CameraCallback> ref = producer.previewViewRef;
        // A null reference or a collected callback means the view is gone, and the resume notice
        // is dropped.
        final MyVideoProducerCameraView.CameraCallback callback = ref == null ? null : ref.get();
        if (callback != null) {
            callback.onCameraResume();
        }
    }
}
