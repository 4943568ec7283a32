/*
 * Deletes, on AsyncTask's background thread, the files in the uploads directory that match each
 * given prefix. Then, on the main thread, it sends the prefixes that counted as deleted over the
 * data channel as a JSON array of strings.
 */
package app.media.export;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.lanmezo.universal.internal.model.DataChannelAction;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeleteFilesTask extends AsyncTask<Void, String, List<String>> {

    /**
     * Held for the task's lifetime to find the uploads directory; the lint warning about a leaked
     * context is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    public final Context context;
    public final List<String> prefixes;
    public final Callback callback;

    public DeleteFilesTask(final Context context, final List<String> prefixes, final Callback callback) {
        this.context = context;
        this.prefixes = prefixes;
        this.callback = callback;
    }

    @Override
    public List<String> doInBackground(Void... voids) {
        final List<String> deletedPrefixes = new LinkedList<>();

        for (final String prefix : prefixes) {
            // listFiles returns null when the directory is missing or unreadable, and the null
            // check below treats that as no files.
            final File[] files = MediaFiles.getUploadsDir(context).listFiles(new PrefixFilter(prefix));
            final List<String> deleting = new ArrayList<>();
            if (files != null) {
                for (final File file : files) {
                    if (file.delete()) {
                        deleting.add(file.getName());
                    }
                }
            }

            // A prefix is reported only when exactly two of its files were removed; one, three or
            // a failed delete leaves it out.
            if (deleting.size() == 2) {
                deletedPrefixes.add(prefix);
            }
        }

        return deletedPrefixes;
    }

    @Override
    public void onPostExecute(final List<String> prefixes) {
        super.onPostExecute(prefixes);
        // Reports the deleted prefixes as a JSON array of strings
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        // Prefixes a and b produce ["a","b"]; no comma follows the last item, and an empty list
        // yields [].
        for (int i = 0; i < prefixes.size(); i++) {
            builder.append("\"");
            builder.append(prefixes.get(i));
            builder.append("\"");
            if (i != prefixes.size() - 1) {
                builder.append(",");
            }
        }
        builder.append("]");
        DataChannelAction.UHD_DELETED.send(builder.toString());
    }

    public interface Callback {
    }

}
