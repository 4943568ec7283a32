/*
 * Hands a saved snapshot file to the preview view's camera callback on the main thread, looking
 * the callback up through the producer's weak reference only when the runnable runs.
 */
package uvc.producer;

import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Posted on the main thread once a USB camera snapshot has been written to its file.
 */
public class SnapshotRunnable implements Runnable {

    public final UvcVideoProducer producer;
    public final File file;

    public SnapshotRunnable(UvcVideoProducer producer, File file) {
        this.producer = producer;
        this.file = file;
    }

    @Override
    public void run() {
        final WeakReference<MyVideoProducerCameraView.CameraCallback> ref = producer.previewViewRef;
        // With no reference or a collected callback the file goes unreported; the runnable never
        // opens or deletes the file itself.
        final MyVideoProducerCameraView.CameraCallback callback = ref == null ? null : ref.get();
        if (callback != null) {
            callback.onSnapshotSaved(file);
        }
    }
}
