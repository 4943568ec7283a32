/*
 * Creates the snapshots folder inside the app cache directory and hands it to FileUtils.prepare
 * when run. The mkdirs result is ignored, because it is also false when the folder already exists.
 */
package app.call.usb;

import android.content.Context;

import java.io.File;

public final class SnapshotDirInitializer implements Runnable {
    public final Context context;

    public SnapshotDirInitializer(final Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        final Context context_ = context;
        final File cacheDir = new File(context_.getCacheDir(), "universal/snapshots/");
        //noinspection ResultOfMethodCallIgnored
        cacheDir.mkdirs();
        FileUtils.prepare(cacheDir);
    }
}
