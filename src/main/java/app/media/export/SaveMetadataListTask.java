/*
 * Rewrites the .meta JSON file of each given Metadata on a background thread, at the path
 * MediaFiles.getMetadataFile gives, and returns only the entries whose write succeeded.
 */
package app.media.export;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import app.call.ErrorReporter;
import app.session.state.JsonMapper;
import app.util.Logger2;
import com.lanmezo.universal.media.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;

public class SaveMetadataListTask extends AsyncTask<Void, Void, List<Metadata>> {
    public static final Logger2 LOG = Logger2.create("SaveMetadataListTask", "SaveMetadataListTask");

    @SuppressLint("StaticFieldLeak")
    public final Context context;

    public final List<Metadata> metadataList;

    public SaveMetadataListTask(Context context, List<Metadata> metadataList) {
        this.context = context;
        this.metadataList = metadataList;
    }

    @Override
    public List<Metadata> doInBackground(Void... voids) {
        final List<Metadata> result = new ArrayList<>();
        for (Metadata metadata : metadataList) {
            File kiffFile = MediaFiles.getMetadataFile(context, metadata);
            if (kiffFile.exists()) {
                // The delete result is ignored; Okio.sink opens the file for writing either way.
                kiffFile.delete();
            }
            LOG.debug("writeMetadata(%s)", kiffFile.getAbsolutePath());
            // Set to true only when the write and the close done by try-with-resources both
            // succeed; for example, if the second of three writes throws, the result holds the
            // first and third and one error is reported.
            boolean success;
            try (final BufferedSink sink = Okio.buffer(Okio.sink(kiffFile))) {
                sink.writeUtf8(JsonMapper.toJson(Metadata.class, metadata));
                success = true;
            } catch (Exception e) {
                ErrorReporter.report(e);
                success = false;
            }
            if (success) {
                result.add(metadata);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(List<Metadata> metadata) {
        super.onPostExecute(metadata);
    }
}
