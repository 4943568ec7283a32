/*
 * Same failure handling as UploadFailureNotifier, except that the posted FAILURE UploadEvent also
 * carries the upload's metadata.
 */
package app.media.export;

import android.content.Context;

import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.UploaderService;

import net.midanex.sdk.Rtcc;

public class UploadFailureWithMetadataNotifier implements Runnable {
    public final MediaPair media;
    public final Context context;
    public final Metadata metadata;

    public UploadFailureWithMetadataNotifier(final UploaderService service, final MediaPair media, final Context context, final Metadata metadata) {
        this.media = media;
        this.context = context;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        // The event is posted after the move attempt, whatever the outcome of the move.
        media.moveTo(MediaFiles.getDirectory(context, "universal/pictures/failures/"));
        Rtcc.instance().bus().post(new UploadEvent(media, metadata, UploadEvent.UploadState.FAILURE));
    }
}
