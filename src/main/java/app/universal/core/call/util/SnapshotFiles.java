/*
 * Names and tags camera snapshot files. createFile returns a timestamped path in the snapshots
 * directory. writeMetadata stores an EXIF orientation in a JPEG that has already been written.
 */
package app.universal.core.call.util;

import android.content.Context;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

import app.call2.VideoModule;
import app.media.export.MediaFiles;

/**
 * Files of the camera snapshots: one JPEG per snapshot under universal/pictures/snapshots/.
 */
public final class SnapshotFiles {

    private SnapshotFiles() {
    }

    public static File createFile(Context context) {
        final File directory = MediaFiles.getDirectory(context, "universal/pictures/snapshots/");
        // The millisecond timestamp keeps names apart. Only the path is built here; nothing is
        // written to disk.
        return new File(directory, "snapshot_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Records in the file's EXIF data how the picture must be turned to be seen upright: the
     * sensor orientation of the camera (a picture is not mirrored, even from the front camera).
     */
    public static void writeMetadata(Context context, File file, VideoModule.CameraSource source) throws IOException {
        final int orientation;
        // Only 90, 180 and 270 map to a rotation; 0 and any other value give ORIENTATION_NORMAL.
        // For example, a sensor at 90 gives ROTATE_90.
        switch (source.orientation) {
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // saveAttributes rewrites the file in place, so it must already hold a complete JPEG.
        // Failures surface as the declared IOException.
        exif.saveAttributes();
    }
}
