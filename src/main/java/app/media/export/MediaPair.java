/*
 * Ties an image file to its metadata file and provides file operations that act on both together.
 * lengthInBytes is read once at construction, so it gives the image size at that moment, or 0 if
 * the file did not exist. It is left out of equals and hashCode, which compare both paths.
 */
package app.media.export;


import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public final class MediaPair {

    public final File image;
    public final File metadataFile;
    public final long lengthInBytes;

    public MediaPair(final File image, final File metadataFile) {
        this.image = image;
        this.metadataFile = metadataFile;
        lengthInBytes = image.length();
    }

    public boolean delete() {
        // && short-circuits, so the metadata file is deleted only if the image was deleted.
        return image.delete() && metadataFile.delete();
    }

    /**
     * Okio.sink truncates or creates dst. The sink is closed before the source and close errors
     * are swallowed, so only open or copy failures reach the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        BufferedSource in = null;
        BufferedSink out = null;

        try {
            in = Okio.buffer(Okio.source(src));
            out = Okio.buffer(Okio.sink(dst));
            out.writeAll(in);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Both renames are attempted even if the first fails, and true means both files moved; this
     * object still refers to the old paths afterwards.
     */
    public boolean moveTo(final File dstDir) {
        final File dstMediaFile = new File(dstDir, image.getName());
        final boolean mediaDone = image.renameTo(dstMediaFile);
        final File dstMetadataFile = new File(dstDir, metadataFile.getName());
        final boolean metadataDone = metadataFile.renameTo(dstMetadataFile);
        return mediaDone && metadataDone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaPair that = (MediaPair) o;

        if (!image.equals(that.image)) return false;
        return metadataFile.equals(that.metadataFile);
    }

    @Override
    public int hashCode() {
        int result = image.hashCode();
        result = 31 * result + metadataFile.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder("Media{image=")
                .append(image)
                .append(", metadata=")
                .append(metadataFile)
                .append(", lengthInBytes=")
                .append(net.midanex.sdk.Call.Traffic.formatBytes(lengthInBytes))
                .append('}')
                .toString();
    }

}
