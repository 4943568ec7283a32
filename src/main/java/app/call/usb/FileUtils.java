/*
 * Keeps snapshot pictures out of media indexes through a marker file; prepare expects the
 * directory to exist and does not create it.
 */
package app.call.usb;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the snapshot cache.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Marks the directory with an empty ".nomedia" file so media scanners leave its pictures out;
     * a directory that cannot be written stays as it is.
     */
    public static void prepare(File directory) {
        final File marker = new File(directory, ".nomedia");
        try {
            //noinspection ResultOfMethodCallIgnored
            marker.createNewFile();
        } catch (IOException e) {
            // the directory stays unmarked
        }
    }
}
