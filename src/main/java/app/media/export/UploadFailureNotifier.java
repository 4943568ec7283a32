/*
 * Moves a failed upload's files into the app's failures directory and posts a FAILURE UploadEvent
 * without metadata on the Rtcc bus.
 */
package app.media.export;

import android.content.Context;

import com.lanmezo.universal.media.UploaderService;

import net.midanex.sdk.Rtcc;

public class UploadFailureNotifier implements Runnable {

    public final MediaPair media;
    public final Context context;

    public UploadFailureNotifier(final UploaderService service, final MediaPair media, final Context context) {
        this.media = media;
        this.context = context;
    }

    @Override
    public void run() {
        media.moveTo(MediaFiles.getDirectory(context, "universal/pictures/failures/"));
        // The event is posted whether or not the move succeeded, and it carries the pair with its
        // pre-move paths.
        Rtcc.instance().bus().post(new UploadEvent(media, null, UploadEvent.UploadState.FAILURE));
    }
}
