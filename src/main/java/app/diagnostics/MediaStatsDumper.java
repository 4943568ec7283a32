/*
 * Helpers for diagnostic attachments. dumpMediaStats writes the SDK's native media statistics into
 * a new gzip-compressed MEDIA report file and returns it, or returns null. captureScreenshot
 * returns a screenshot bitmap only on devices older than Android 7.0.
 */
package app.diagnostics;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.lanmezo.extras.debug.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.zip.Deflater;

import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;

import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import app.call.AppContext;

public final class MediaStatsDumper {


    public static File dumpMediaStats(Context context) {
        GzipSink fileSink = null;
        try {
            // When the SDK has no stats object, this throws a NullPointerException. That is not an
            // IOException, so it propagates to the caller.
            Objects.requireNonNull(Rtcc.instance().stats());
            final ByteBuffer stats = Jni.nDumpStats();
            // A null buffer from native code means there is nothing to write, so no report file is
            // named and old reports are not pruned.
            if (stats == null) {
                Debug.logger().info("No media stats to dump...");
                return null;
            }
            // newReportFile also deletes MEDIA reports older than a day and returns a new
            // timestamped path.
            final File dumpFile = ReportType.MEDIA.newReportFile(context);
            fileSink = new GzipSink(Okio.sink(dumpFile));
            // Best compression keeps the attachment small at the cost of extra CPU time.
            fileSink.deflater().setLevel(Deflater.BEST_COMPRESSION);
            Buffer compressedDataBuffer = new Buffer();
            // This copies the ByteBuffer's bytes from its position to its limit into an okio
            // Buffer, so readAll can push them through the gzip sink.
            compressedDataBuffer.write(stats);
            compressedDataBuffer.readAll(fileSink);
            return dumpFile;
        } catch (IOException e) {
            Debug.logger().error(e);
        } finally {
            // Closing the GzipSink writes the gzip trailer, so the returned file is complete only
            // after this close.
            if (fileSink != null) {
                try {
                    fileSink.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }


    public static Bitmap captureScreenshot(Context context) {
        // From API 24 (N) onward, null is returned and no capture is attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return null;
        }
        return AppContext.takeScreenshot(context);
    }
}
