/*
 * Listener for MediaScannerConnection.scanFile that logs, at debug level, each scanned path and
 * the content Uri it received.
 */
package app.media.export;

import android.media.MediaScannerConnection;
import android.net.Uri;

public class ScanCompletedLogger implements MediaScannerConnection.OnScanCompletedListener {

    public ScanCompletedLogger(final MediaExporter exporter) {
        super();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        MediaExporter.logger.debug("onScanCompleted() called with: path = [" + path + "], uri = [" + uri + "]");
    }
}
