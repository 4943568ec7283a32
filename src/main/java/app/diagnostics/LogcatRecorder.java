package app.diagnostics;

import android.content.Context;

import com.lanmezo.extras.debug.Debug;

import app.call.AppContext;
import app.call.Universal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import p.e0;
import p.e_2;
import p.i_2;
import p.t;
import p.w;
import p.x;

/**
 * Background thread that appends logcat output to the current logcat report file until interrupted
 * or the stream ends.
 */
public class LogcatRecorder extends Thread {
    public static final AtomicReference<LogcatRecorder> runningInstance = new AtomicReference<>(null);


    /**
     * Starts the single recorder if none is running; a terminated one is dropped and replaced by a
     * new thread.
     */
    public static void ensureStarted() {
        synchronized (runningInstance) {
            LogcatRecorder instance = runningInstance.get();
            if (instance == null) {
                instance = new LogcatRecorder(Universal.instance.appContext);
                runningInstance.set(instance);
            }
            switch (instance.getState()) {
                case NEW:
                    instance.start();
                    break;
                case TERMINATED:
                    runningInstance.set(null);
                    // The recursion runs at most once, because the cleared slot makes the next
                    // call create a NEW thread.
                    ensureStarted();
                    break;
                default:
                    // Timed waiting or even runnable is fine.
            }
        }
    }


    public final Context appContext;
    public Process process;

    public LogcatRecorder(Context appContext) {
        // Holds the application context so the thread cannot keep an activity alive.
        this.appContext = appContext.getApplicationContext();
    }

    @Override
    public void run() {
        super.run();
        final File logFile = ReportType.LOGCAT.getCurrentFile(appContext);
        p.g fileSink = null;
        p.h inputSource = null;
        try {
            // Opens in append mode so output from earlier runs is kept.
            FileOutputStream stream = new FileOutputStream(logFile, true);
            fileSink = f.a.a.a.v0.m.k1.c.j(new t(stream, new e0()));
            process = Runtime.getRuntime().exec("logcat -v time");
            inputSource = f.a.a.a.v0.m.k1.c.k(f.a.a.a.v0.m.k1.c.A0(process.getInputStream()));
            e_2 buffer = new e_2();
            long length = logFile.length();
            // A banner goes in only when the file already has content, marking where the new run
            // begins.
            if (length > 0L) {
                // Mark the restart in the existing log before appending to it.
                String linePrefix = new StringBuilder()
                        .append(new SimpleDateFormat("MM-dd hh:mm:ss.SSS", Locale.US).format(new Date()))
                        .append("\tE/DEBUG\t(").append(android.os.Process.myPid()).append("):\t")
                        .toString();
                // The hash bars match this line's length, so the banner forms an even three-line
                // box.
                String bugMessage = "# Restarting Logcat recorder! [" + AppContext.formatSize(length) + "] #";
                char[] hashMarkArr = new char[bugMessage.length()];
                Arrays.fill(hashMarkArr, '#');
                String bugMarker = new String(hashMarkArr);
                i_2 banner = i_2.o("\n\n" + linePrefix + bugMarker + "\n" + linePrefix + bugMessage + "\n"
                        + linePrefix + bugMarker + "\n\n\n");
                buffer.S(banner);
                w sink = (w) fileSink;
                sink.s(buffer, banner.p_3.length);
                sink.flush();
            }
            while (!isInterrupted()) {
                // Reads at most 8192 bytes at a time; -1 means logcat's output has ended.
                long bytesRead = ((x) inputSource).X(buffer, 8192L);
                if (bytesRead == -1L) {
                    break;
                }
                w sink = (w) fileSink;
                sink.s(buffer, bytesRead);
                // Flushing after each chunk keeps the file current if the process is killed.
                sink.flush();
            }
        } catch (IOException e) {
            Debug.logger().f(e);
        } finally {
            if (fileSink != null) {
                try {
                    fileSink.close();
                } catch (IOException e) {}
            }
            if (inputSource != null) {
                try {
                    ((x) inputSource).close();
                } catch (IOException e) {}
            }
            // Destroying the logcat child process stops it from outliving the thread.
            if (process != null) {
                process.destroy();
                process = null;
            }
        }
    }
}
