/*
 * Parses the .meta file of each MediaPair in the background and drops pairs whose metadata does
 * not parse. On the main thread it then hands the list to UploaderService, builds the service's
 * pendingUploads map and starts the upload loop through entryIterator and uploadNext. The service
 * is held weakly, so results that arrive after it is gone are dropped.
 */
package app.media.export;

import android.os.AsyncTask;

import app.call.usb.CallUtils;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.UploaderService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LoadMetadataTask extends AsyncTask<Void, Void, List<Metadata>> {
    public final WeakReference<UploaderService> serviceRef;
    public final List<MediaPair> items;

    public LoadMetadataTask(UploaderService service, List<MediaPair> items) {
        serviceRef = new WeakReference<>(service);
        this.items = items;
    }

    @Override
    public List<Metadata> doInBackground(Void... voids) {
        final List<Metadata> result = new ArrayList<>();
        for (final MediaPair item : items) {
            Metadata metadata = Metadata.parse(CallUtils.readFileAsString(item.metadataFile));
            // A null parse result marks an unreadable pair, which is removed through item.delete()
            // and left out of the result.
            if (metadata == null) {
                item.delete();
            } else {
                result.add(metadata);
            }
        }
        return result;
    }

    @Override
    public void onCancelled(List<Metadata> metadataList) {
        super.onCancelled(metadataList);
        final UploaderService service = serviceRef.get();
        if (service != null) {
            service.onQueueEmpty();
        }
    }

    @Override
    public void onPostExecute(List<Metadata> metadataList) {
        super.onPostExecute(metadataList);
        final UploaderService service = serviceRef.get();
        if (service == null || metadataList == null) {
            return;
        }
        service.metadataList = metadataList;
        // One random id per run goes to every entry that lacks a localGroup, so all such entries
        // form a single group.
        final String autogroup = UUID.randomUUID().toString();
        for (Metadata metadata : metadataList) {
            if (metadata.localGroup == null) {
                metadata.localGroup = autogroup;
            }
            if (metadata.cloudGroup == null) {
                UploaderService.PendingUpload pending = service.pendingUploads.get(metadata.localGroup);
                if (pending == null) {
                    pending = service.new PendingUpload(metadata);
                    service.pendingUploads.put(metadata.localGroup, pending);
                }
                // Only entries without a cloudGroup are queued; two such entries sharing
                // localGroup g raise g's attempts by 2.
                ++pending.attempts;
            }
        }
        service.entryIterator = service.pendingUploads.entrySet().iterator();
        service.uploadNext();
    }
}
