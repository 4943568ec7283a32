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

import p.e_2;
import p.n_2;

import app.call.AppContext;

public final class MediaStatsDumper {


    /**
     * Writes the current media stats, compressed at the highest deflate level, to a new
     * timestamped report file; returns null when there are no stats or an I/O error occurs.
     */
    public static File dumpMediaStats(Context context) {
        n_2 fileSink = null;
        try {
            // Fails fast with a NullPointerException when the SDK has no stats object.
            Objects.requireNonNull(Rtcc.instance().stats());
            final ByteBuffer stats = Jni.nDumpStats();
            if (stats == null) {
                Debug.logger().i("No media stats to dump...");
                return null;
            }
            final File dumpFile = ReportType.MEDIA.newReportFile(context);
            fileSink = new n_2(f.a.a.a.v0.m.k1.c.x0(dumpFile));
            fileSink.o.setLevel(Deflater.BEST_COMPRESSION);
            e_2 compressedDataBuffer = new e_2();
            compressedDataBuffer.write(stats);
            compressedDataBuffer.a0(fileSink);
            return dumpFile;
        } catch (IOException e) {
            Debug.logger().f(e);
        } finally {
            // The sink is closed on every path, and a failure while closing is ignored so it
            // cannot hide the result.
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
        // From Android N onward no screenshot is taken and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return null;
        }
        return AppContext.takeScreenshot(context);
    }
}
