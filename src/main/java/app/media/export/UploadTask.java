/*
 * Prepares one MediaPair for upload. In the background it reads the whole image and parses its
 * .meta file; if either fails it deletes the pair and yields null, otherwise it produces Base64
 * text plus the Metadata. Back on the main thread it acts only if the weakly held UploaderService
 * still exists and its currentItem is still this item, so a stale task changes nothing. A corrupt
 * pair triggers a notification, is dropped from the queue and is followed by processQueue, while a
 * good payload is posted as UPLOADING and handed to UploadClient.
 */
package app.media.export;

import android.app.Notification;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import app.call.usb.CallUtils;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.UploaderService;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

import okio.BufferedSource;
import okio.Okio;

import net.midanex.sdk.Rtcc;

public class UploadTask extends AsyncTask<Void, Void, UploadTask.UploadPayload> {
    public final WeakReference<UploaderService> serviceRef;
    public final MediaPair item;

    public UploadTask(UploaderService service, MediaPair item) {
        serviceRef = new WeakReference<>(service);
        this.item = item;
    }

    @Override
    public UploadPayload doInBackground(Void... voids) {
        byte[] rawData = null;
        // Exceptions while reading are swallowed, which leaves rawData null so the pair is treated
        // as corrupt below.
        try (final BufferedSource source = Okio.buffer(Okio.source(item.image))) {
            rawData = source.readByteArray();
        } catch (Exception ignored) {
        }

        final Metadata metadata = Metadata.parse(CallUtils.readFileAsString(item.metadataFile));
        if (rawData == null || metadata == null) {
            item.delete();
            return null;
        }

        // Base64.DEFAULT wraps lines at 76 characters with \n because NO_WRAP is not set, and the
        // output is about 4/3 of the input; for example, 3 bytes become 4 characters plus a
        // newline.
        String encodedData = Base64.encodeToString(rawData, 0, rawData.length, Base64.DEFAULT);
        return new UploadPayload(metadata, encodedData, item);
    }

    public static class UploadPayload {
        public final Metadata metadata;
        public final String encodedData;

        public UploadPayload(Metadata metadata, String encodedData, MediaPair item) {
            this.metadata = metadata;
            this.encodedData = encodedData;
        }
    }

    @Override
    public void onCancelled(UploadPayload payload) {
        super.onCancelled(payload);
        UploaderService service = serviceRef.get();
        if (service != null && service.currentItem == item) {
            service.currentTask = null;
            Rtcc.instance().bus().post(new UploadEvent(item, payload != null ? payload.metadata : null, UploadEvent.UploadState.CANCELLED));
        }
    }

    @Override
    public void onPostExecute(UploadPayload payload) {
        super.onPostExecute(payload);
        UploaderService service = serviceRef.get();
        if (service != null) {
            if (payload == null) {
                if (service.currentItem == item) {
                    UploaderService.NotificationType normal = UploaderService.NotificationType.CORRUPTED_UPLOAD;
                    NotificationCompat.Builder builder = normal.build(service);
                    builder.setContentText(item.image.getName());
                    Notification notification = builder.build();
                    normal.showTagged(service, item.image.getName(), notification);
                    // Removes the element the service's itemIterator last returned, before the
                    // current fields are cleared and processQueue starts the next item.
                    service.itemIterator.remove();
                    service.currentTask = null;
                    service.currentItem = null;
                    final Context context = service.getApplicationContext();
                    AsyncTask.execute(new UploadFailureNotifier(service, item, context));
                    service.processQueue();
                }
            } else if (service.currentItem == item) {
                // This task's work ends here; the network upload continues in UploadClient with
                // service.currentItem, which equals item at this point.
                service.currentTask = null;
                Rtcc.instance().bus().post(new UploadEvent(item, payload.metadata, UploadEvent.UploadState.UPLOADING));
                UploadRequest2 request = new UploadRequest2(payload.metadata, payload.encodedData);
                UploadClient.upload(request, payload.metadata, new UploadClient.UploadTask(service, service.currentItem, payload.metadata, request));
            }
        }
    }
}
