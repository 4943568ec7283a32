/*
 * Exports the media pairs still waiting in the app's exports directory once storage permissions
 * are confirmed. When pairs exist, the work runs as an ExportAction. Each pair's metadata file is
 * parsed, MediaExporter.exportMedia copies the pair into public Pictures, a MediaExportedEvent is
 * posted on the Rtcc bus, and the exported image path is collected. All collected images then go
 * to the media scanner in one call.
 */
package app.media.export;

import android.media.MediaScannerConnection;

import com.lanmezo.universal.media.Metadata;

import io.xoi.visionlive.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.call.Universal;
import app.call.usb.CallUtils;

import net.midanex.sdk.Rtcc;

public class ExportPendingRunnable implements Runnable {

    public final MediaExporter exporter;

    public ExportPendingRunnable(MediaExporter exporter) {
        this.exporter = exporter;
    }

    @Override
    public void run() {
        // The list is taken before permissions are requested, so pairs added afterwards wait for
        // the next run.
        final List<MediaPair> pending = MediaFiles.listUploadPairs(MediaFiles.getDirectory(Universal.instance.appContext, "universal/pictures/exports/"));
        if (pending.isEmpty()) {
            return;
        }
        exporter.exportWithPermissions(new MediaExporter.ExportAction() {

            @Override
            public void execute() {
                final boolean exportMeta = exporter.context.getResources().getBoolean(R.bool.universal_feature_media_export_meta);
                final boolean exportScan = exporter.context.getResources().getBoolean(R.bool.universal_feature_media_export_scan);
                final ArrayList<String> filepaths = new ArrayList<>(pending.size());
                for (final MediaPair session : pending) {
                    final Metadata metadata = Metadata.parse(CallUtils.readFileAsString(session.metadataFile));
                    try {
                        final MediaPair exported = MediaExporter.exportMedia(exporter, session, metadata, exportMeta);
                        Rtcc.instance().bus().post(new MediaExportedEvent(exported, metadata));
                        filepaths.add(exported.image.getAbsolutePath());
                    } catch (IOException e) {
                        // One failing pair is logged and skipped; the remaining pairs are still
                        // exported.
                        MediaExporter.logger.error(e);
                    }
                }
                // The scan is skipped when its feature flag is off or when no pair exported
                // successfully.
                if (exportScan && !filepaths.isEmpty()) {
                    MediaScannerConnection.scanFile(exporter.context, filepaths.toArray(new String[0]), null, new ScanCompletedLogger(exporter));
                }
            }
        });
    }
}
