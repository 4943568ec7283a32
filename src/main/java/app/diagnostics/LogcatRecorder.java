/*
 * Background thread that streams "logcat -v time" output into the current LOGCAT report file,
 * appending across restarts. One instance is tracked in runningInstance. ensureStarted creates,
 * starts or replaces it under a lock on that reference, and LogcatClearer reads it under the same
 * lock. The thread runs until it is interrupted or the logcat stream ends, then closes its file,
 * stream and process.
 */
package app.diagnostics;

import android.content.Context;

import com.lanmezo.extras.debug.Debug;

import app.call.Universal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

public class LogcatRecorder extends Thread {
    /**
     * Holds the most recently created recorder, which may be NEW, running or TERMINATED. The
     * reference also serves as the monitor that guards starting and replacing it.
     */
    public static final AtomicReference<LogcatRecorder> runningInstance = new AtomicReference<>(null);


    /**
     * Calling this while a recorder is alive changes nothing. For example, a finished recorder is
     * TERMINATED, so the slot is cleared and the recursive call creates and starts a fresh
     * instance.
     */
    public static void ensureStarted() {
        synchronized (runningInstance) {
            LogcatRecorder instance = runningInstance.get();
            if (instance == null) {
                instance = new LogcatRecorder(Universal.instance.appContext);
                runningInstance.set(instance);
            }
            // The recursive call in the TERMINATED case re-enters this synchronized block. Java
            // monitors are reentrant, so this does not deadlock, and it recurses only once because
            // the new instance is NEW.
            switch (instance.getState()) {
                case NEW:
                    instance.start();
                    break;
                case TERMINATED:
                    runningInstance.set(null);
                    ensureStarted();
                    break;
                default:
                    // Timed waiting or even runnable is fine.
            }
        }
    }


    public final Context appContext;
    /**
     * Assigned on this thread inside run and set back to null in the finally block.
     */
    public Process process;

    public LogcatRecorder(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    @Override
    public void run() {
        // The Thread constructor received no Runnable target, so this call does nothing.
        super.run();
        final File logFile = ReportType.LOGCAT.getCurrentFile(appContext);
        BufferedSink fileSink = null;
        BufferedSource inputSource = null;
        try {
            // The file is opened in append mode, so output captured before a restart is kept.
            FileOutputStream stream = new FileOutputStream(logFile, true);
            fileSink = Okio.buffer(Okio.sink(stream));
            process = Runtime.getRuntime().exec("logcat -v time");
            inputSource = Okio.buffer(Okio.source(process.getInputStream()));
            Buffer buffer = new Buffer();
            // A non-empty file means earlier output exists, so a visible banner separates it from
            // the new capture.
            long length = logFile.length();
            if (length > 0L) {
                // Mark the restart in the existing log before appending to it.
                String linePrefix = new StringBuilder()
                        .append(new SimpleDateFormat("MM-dd hh:mm:ss.SSS", Locale.US).format(new Date()))
                        .append("\tE/DEBUG\t(").append(android.os.Process.myPid()).append("):\t")
                        .toString();
                // The message is framed by rows of '#' of the same length. For example, a
                // 40-character message gets a 40-character '#' line above and below it, each line
                // prefixed with a time, an E/DEBUG tag and the pid so it reads like a logcat
                // entry.
                String bugMessage = "# Restarting Logcat recorder! [" + net.midanex.sdk.Call.Traffic.formatBytes(length) + "] #";
                char[] hashMarkArr = new char[bugMessage.length()];
                Arrays.fill(hashMarkArr, '#');
                String bugMarker = new String(hashMarkArr);
                ByteString banner = ByteString.encodeUtf8("\n\n" + linePrefix + bugMarker + "\n" + linePrefix + bugMessage + "\n"
                        + linePrefix + bugMarker + "\n\n\n");
                buffer.write(banner);
                // Writing exactly banner.size() bytes drains the buffer, leaving it empty for the
                // read loop.
                fileSink.write(buffer, banner.size());
                fileSink.flush();
            }
            while (!isInterrupted()) {
                // Each read moves up to 8192 bytes into the shared buffer. A blocking stream read
                // does not react to Thread.interrupt, so an interrupt is noticed only after the
                // next chunk arrives or the stream ends.
                long bytesRead = inputSource.read(buffer, 8192L);
                // A result of -1 means the logcat process closed its output.
                if (bytesRead == -1L) {
                    break;
                }
                // Each chunk is flushed at once, so the file stays current if the app dies.
                fileSink.write(buffer, bytesRead);
                fileSink.flush();
            }
        } catch (IOException e) {
            Debug.logger().error(e);
        } finally {
            // Close errors are ignored, and each resource is closed separately, so one failure
            // does not skip the others.
            if (fileSink != null) {
                try {
                    fileSink.close();
                } catch (IOException e) {}
            }
            if (inputSource != null) {
                try {
                    inputSource.close();
                } catch (IOException e) {}
            }
            // Destroying the process stops the continuously running logcat child, which would
            // otherwise outlive this thread.
            if (process != null) {
                process.destroy();
                process = null;
            }
        }
    }
}
