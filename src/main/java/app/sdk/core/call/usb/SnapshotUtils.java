/*
 * Turns a raw USB camera frame into a JPEG file. The frame bytes are copied out of the buffer,
 * wrapped as an NV21 YuvImage of the given size, and compressed into a new file whose path comes
 * from SnapshotFiles.
 */
package app.sdk.core.call.usb;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.universal.core.call.util.SnapshotFiles;

/**
 * Saves a USB camera frame as a picture.
 */
public final class SnapshotUtils {

    private SnapshotUtils() {
    }

    /**
     * Writes the NV21 frame as a JPEG under universal/pictures/snapshots/ and returns the file.
     * The whole buffer is read from its start, whatever its position.
     */
    public static File saveSnapshot(Context context, ByteBuffer frame, Point size) throws IOException {
        if (frame == null || size == null) {
            throw new IOException("No frame to save");
        }
        // duplicate shares the bytes but has its own position, so rewinding and reading here leave
        // the caller's buffer position unchanged.
        final ByteBuffer source = frame.duplicate();
        source.rewind();
        // After rewind, remaining equals the buffer's limit, so bytes past the limit are not
        // copied.
        final byte[] data = new byte[source.remaining()];
        source.get(data);
        final File file = SnapshotFiles.createFile(context);
        final YuvImage image = new YuvImage(data, ImageFormat.NV21, size.x, size.y, null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 on the 0 to 100 scale, over the full frame. A false result from
            // compressToJpeg becomes an IOException for the caller.
            if (!image.compressToJpeg(new Rect(0, 0, size.x, size.y), 90, out)) {
                throw new IOException("Unable to compress the snapshot");
            }
        }
        return file;
    }
}
