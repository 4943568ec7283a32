/*
 * Writes a Bitmap and then its Metadata as JSON on a background thread, into the folder
 * MediaFiles.getStorageDir picks. It yields the resulting MediaPair, or null if either write
 * failed. The metadata file is written only after the image has been written and its sink closed
 * without error. On the main thread a successful save is posted as a MediaSavedEvent, and pictures
 * placed in the uploads folder also schedule the UploaderService alarm.
 */
package app.media.export;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.call.ErrorReporter;
import app.session.state.JsonMapper;
import app.util.Logger2;
import com.lanmezo.universal.media.MediaSavedEvent;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.UploaderService;

import java.io.File;
import java.io.IOException;

import net.midanex.sdk.Rtcc;

import okio.BufferedSink;
import okio.Okio;

public class SaveMediaTask extends AsyncTask<Void, Void, MediaPair> {
    public static final Logger2 LOG = Logger2.create("SaveMediaTask", "SaveMediaTask");

    @SuppressLint("StaticFieldLeak")
    public final Context context;

    public final Bitmap bitmap;

    public final Metadata metadata;

    public SaveMediaTask(Context context, Bitmap bitmap, Metadata metadata) {
        this.context = context;
        this.bitmap = bitmap;
        this.metadata = metadata;
    }

    @Override
    public MediaPair doInBackground(Void... voids) {
        // storage location
        final File storageDir = MediaFiles.getStorageDir(context, metadata);
        // Same base name rule as MediaFiles.getMetadataFile, so the image and its .meta file match
        // up in listUploadPairs.
        final String name = metadata.filename == null ? String.valueOf(metadata.timestamp) : metadata.filename;
        final String fileName;
        switch (metadata.getExtension()) {
            // Any extension other than JPG falls back to PNG; the compress format below uses the
            // same test, so suffix and encoding agree.
            default: fileName = name + ".png"; break;
            case JPG: fileName = name + ".jpg"; break;
        }

        // media file
        File mediaFile = new File(storageDir, fileName);
        LOG.debug("writeBitmap(%s)", mediaFile.getAbsolutePath());
        BufferedSink mediaSink = null;
        try {
            mediaSink = Okio.buffer(Okio.sink(mediaFile));
            // Quality 100 is the highest JPEG setting, and PNG is lossless and ignores it; a false
            // return counts as a failed image.
            if (!bitmap.compress(metadata.getExtension() == Metadata.Extension.JPG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, mediaSink.outputStream())) {
                mediaFile = null;
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
            mediaFile = null;
        } finally {
            // close; a failed flush counts as a failed image
            if (mediaSink != null) {
                try {
                    mediaSink.close();
                } catch (IOException e) {
                    ErrorReporter.report(e);
                    mediaFile = null;
                }
            }
        }

        // metadata file
        if (mediaFile != null) {
            File metadataFile = MediaFiles.getMetadataFile(context, metadata);
            LOG.debug("writeMetadata(%s)", metadataFile.getAbsolutePath());
            // try-with-resources closes the sink before the catch runs, so a failed flush on close
            // also clears metadataFile.
            try (final BufferedSink sink = Okio.buffer(Okio.sink(metadataFile))) {
                sink.writeUtf8(JsonMapper.toJson(Metadata.class, metadata));
            } catch (Exception e) {
                ErrorReporter.report(e);
                metadataFile = null;
            }
            if (metadataFile != null) {
                return new MediaPair(mediaFile, metadataFile);
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(MediaPair mediaPair) {
        super.onPostExecute(mediaPair);
        if (mediaPair != null) {
            Rtcc.instance().bus().post(new MediaSavedEvent(mediaPair, metadata));
            // A picture kept for upload is sent by UploaderService, which the alarm starts once no call is in progress.
            if (mediaPair.image.getParentFile().equals(MediaFiles.getUploadsDir(context))) {
                UploaderService.scheduleAlarm(context);
            }
        }
    }
}
