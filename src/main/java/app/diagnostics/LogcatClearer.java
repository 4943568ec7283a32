/*
 * Runnable that empties the device log buffer with "logcat -c" and then deletes the stored logcat
 * report files. The current recorder file is kept when a LogcatRecorder thread is still active,
 * because that thread keeps appending to it.
 */
package app.diagnostics;

import android.content.Context;

import app.call.Universal;

import java.util.concurrent.atomic.AtomicReference;

public final class LogcatClearer implements Runnable {
    @Override
    public void run() {
        Context appContext = Universal.instance.appContext;
        Process process = null;
        try {
            // A failure to run or wait for the command is only printed, and the file cleanup below
            // still runs.
            process =  Runtime.getRuntime().exec("logcat -c");
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        AtomicReference<LogcatRecorder> runningInstance = LogcatRecorder.runningInstance;
        boolean recorderActive;
        // This locks the same monitor that LogcatRecorder.ensureStarted holds, so the check cannot
        // observe a recorder in the middle of being replaced or started.
        synchronized (runningInstance) {
            LogcatRecorder recorder = runningInstance.get();
            recorderActive = recorder != null && recorder.isAlive() && !recorder.isInterrupted()
                    && recorder.getState() != Thread.State.TERMINATED;
        }
        ReportType.LOGCAT.clear(appContext, recorderActive);
    }
}
