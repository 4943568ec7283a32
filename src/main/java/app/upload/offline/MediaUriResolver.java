/*
 * getPath chooses by URI scheme. A file URI gives its path and an http or https URI is returned as
 * text. A content URI is copied into the app cache and gives the copy's path. Any other scheme, or
 * none, gives null. The copy is named after the provider's display name when that can be read.
 */
package app.upload.offline;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resolves the URI of a picked media item to something the offline uploader can read: a local
 * file path, or the URL itself for a web URI. Null when nothing can be resolved.
 */
public final class MediaUriResolver {

    private MediaUriResolver() {
    }

    public static String getPath(Context context, Uri uri) {
        // A URI without a scheme matches none of the checks below and returns null.
        final String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return uri.toString();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        // A picked content URI is copied into the cache, whatever provider serves it.
        return copyToCache(context, uri);
    }

    private static String copyToCache(Context context, Uri uri) {
        // A failing query is ignored. The name then comes from the last path segment, or falls
        // back to media.
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                name = index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception ignored) {
        }
        if (name == null) {
            name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "media";
        }
        // getName keeps only the last path segment, so a/b/c.jpg becomes c.jpg and the copy lands
        // directly in the offline directory.
        name = new File(name).getName();
        // Empty, . and .. would name the directory itself or its parent, so they fall back to
        // media.
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            name = "media";
        }
        final File directory = new File(context.getCacheDir(), "universal/offline");
        // If the directory is still missing, FileOutputStream throws an IOException, which is
        // caught below.
        directory.mkdirs();
        final File file = new File(directory, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            final byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            // A copy that fails midway is deleted so no partial file is left, and null tells the
            // caller nothing was resolved.
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }
}
