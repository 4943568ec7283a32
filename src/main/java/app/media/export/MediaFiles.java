/*
 * Static helpers that lay out the app's internal picture storage. They look up folders, creating
 * them when missing, route a Metadata to its uploads, exports or locals folder, name its .meta
 * file and pair images with their .meta siblings. An image and its metadata share a base name, the
 * filename or else the timestamp, which is how listUploadPairs finds the metadata SaveMediaTask
 * wrote.
 */
package app.media.export;

import android.content.Context;

import app.support.FeatureFlag;
import com.lanmezo.universal.media.Metadata;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MediaFiles {
    public static final FilenameFilter IMAGE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // Locale.US keeps the lowercasing independent of the device locale, so IMG.JPG and
            // photo.Png both pass.
            name = name.toLowerCase(Locale.US);
            return name.endsWith(".png") || name.endsWith(".jpg");
        }
    };

    /**
     * Deletes either file or directory and report on the operation success.
     *
     * @param file The file to delete.
     * @return True if file was successfully deleted (directory files and file itself), false otherwise.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory; the first
            // failing child stops the walk and leaves the rest in place.
            for (File f : file.listFiles()) {
                if (!deleteRecursively(f)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public static File getDirectory(Context context, String path) {
        File directory = new File(context.getFilesDir(), path);
        // Creates missing parents too, so every lookup has the side effect of creating the folder.
        directory.mkdirs();
        return directory;
    }

    public static File getStorageDir(Context context, Metadata metadata) {
        Metadata.Storage storage = metadata.getStorage();
        // the first storage kind always goes to the uploads directory
        if (storage.ordinal() == 0) {
            return getUploadsDir(context);
        }
        // Checked after the storage kind, in this order: a UHD origin still goes to uploads, then
        // the feature flag picks exports over locals.
        if (metadata.origin == Metadata.Origin.UHD) {
            return getUploadsDir(context);
        }
        if (FeatureFlag.MEDIA_EXPORT.isEnabled(context)) {
            return getDirectory(context, "universal/pictures/exports/");
        }
        return getDirectory(context, "universal/pictures/locals/");
    }

    public static File getUploadsDir(Context context) {
        return getDirectory(context, "universal/pictures/uploads/");
    }

    public static boolean hasPendingUploads(Context context) {
        File[] uploads = getUploadsDir(context).listFiles(IMAGE_FILTER);
        return uploads != null && uploads.length > 0;
    }

    public static List<MediaPair> listUploadPairs(File directory) {
        File[] images = directory.listFiles(IMAGE_FILTER);
        if (images == null || images.length == 0) {
            return Collections.emptyList();
        }
        List<MediaPair> result = new ArrayList<>(images.length);
        for (final File image : images) {
            String name = image.getName();
            int position = name.lastIndexOf('.');
            // Example: a.b.jpg maps to a.b.meta, while .png (dot at index 0) maps to .png.meta;
            // whether the .meta file exists is not checked.
            File metadataFile = new File(directory, position > 0 ? name.substring(0, position) + ".meta" : name + ".meta");
            result.add(new MediaPair(image, metadataFile));
        }
        return result;
    }

    public static File getMetadataFile(Context context, Metadata metadata) {
        String filename = metadata.filename == null
            ? String.valueOf(metadata.timestamp)
            : metadata.filename;

        return new File(getStorageDir(context, metadata), filename + ".meta");
    }
}
