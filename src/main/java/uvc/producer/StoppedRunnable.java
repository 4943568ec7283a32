/*
 * Runs on the main thread after the USB camera preview stops: it asks the preview TextureView to
 * lay out again and then tells the camera callback, reaching each through a weak reference that
 * may already be cleared.
 */
package uvc.producer;

import android.view.TextureView;

import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;

import java.lang.ref.WeakReference;

/**
 * Posted on the main thread once the USB camera preview has stopped.
 */
public class StoppedRunnable implements Runnable {

    public final UvcVideoProducer producer;

    public StoppedRunnable(UvcVideoProducer producer) {
        this.producer = producer;
    }

    @Override
    public void run() {
        // The preview size changed, so the preview view measures itself again.
        final TextureView view = producer.textureViewRef.get();
        // A collected view is skipped, but textureViewRef itself is dereferenced without a check,
        // so the producer has to set it before it posts this runnable.
        if (view != null) {
            view.requestLayout();
        }
        final WeakReference<MyVideoProducerCameraView.CameraCallback> ref = producer.previewViewRef;
        final MyVideoProducerCameraView.CameraCallback callback = ref == null ? null : ref.get();
        if (callback != null) {
            callback.onCameraStop();
        }
    }
}
