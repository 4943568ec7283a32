/*
 * A boolean preference whose set() starts the shared Logcat recorder when turned on, and stops it
 * when turned off or set to null.
 */
package com.lanmezo.extras.debug;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import app.diagnostics.LogcatClearer;
import app.diagnostics.LogcatRecorder;
import app.support.BooleanPreference;

import java.util.concurrent.atomic.AtomicReference;

public class LogcatRecorderToggle extends BooleanPreference {
  public LogcatRecorderToggle(
    SharedPreferences preferences, String key, Boolean defaultValue)
  {
    super(preferences, key, defaultValue);
  }

  @Override
  public void set(@Nullable Boolean value) {
    super.set(value);
    if ( Boolean.TRUE.equals(value) ) {
      LogcatRecorder.ensureStarted();
    } else {
      // getAndSet under the reference's lock takes the running recorder exactly once, so two
      // concurrent disables interrupt and clear only once. If no recorder was running, the log is
      // not cleared.
      AtomicReference<LogcatRecorder> ref = LogcatRecorder.runningInstance;
      synchronized (ref) {
        LogcatRecorder instance = ref.getAndSet(null);
        if ( null != instance ) {
          instance.interrupt();
          AsyncTask.execute(new LogcatClearer());
        }
      }
    }
  }
}
