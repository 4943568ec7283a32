/*
 * Acts as an uncaught-exception handler: it logs the throwable, sends a crash report only when
 * reportingEnabled is set, and then passes the same thread and throwable to previousHandler.
 * Nothing in this class assigns instance, previousHandler or reportingEnabled, so callers must set
 * them before relying on chaining or reporting.
 */
package app.diagnostics;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lanmezo.extras.debug.Debug;
import com.lanmezo.extras.debug.Reporter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    @SuppressLint("StaticFieldLeak")
    public static volatile CrashHandler instance;

    public final Context context;
    public Thread.UncaughtExceptionHandler previousHandler;
    public boolean reportingEnabled;


    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Debug.logger().error(e);
        if (reportingEnabled) {
            Reporter.notifyCrash(context, t, e);
        }
        // Copying the field into a local means the null check and the call below use the same
        // handler, even if the field is reassigned concurrently.
        Thread.UncaughtExceptionHandler previousHandler = this.previousHandler;
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
}
