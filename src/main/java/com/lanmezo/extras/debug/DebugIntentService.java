/*
 * Runs debug-report commands sent as Intents. IntentService handles them one at a time on a worker
 * thread. ACTION_DUMP posts a dump notification through Reporter. ACTION_DUMP_AND_SEND runs
 * DumpAndSend to completion on that thread. ACTION_CLEAR wipes recorded Logcat and media reports
 * and removes the report notification.
 */
package com.lanmezo.extras.debug;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import app.diagnostics.LogcatClearer;
import app.diagnostics.LogcatRecorder;
import app.diagnostics.ReportType;

import io.xoi.visionlive.R;

import java.util.concurrent.atomic.AtomicReference;

public class DebugIntentService extends IntentService {
  public static final String TAG = "DebugIntentService";

  /**
   * Action strings are prefixed with this class's canonical name, so they change if the class is
   * moved or renamed.
   */
  public static final String ACTION_DUMP =
    DebugIntentService.class.getCanonicalName() + ".DUMP";
  public static final String ACTION_DUMP_AND_SEND =
    DebugIntentService.class.getCanonicalName() + ".DUMP_AND_SEND";
  public static final String ACTION_CLEAR =
    DebugIntentService.class.getCanonicalName() + ".CLEAR";

  public DebugIntentService() {
    super("DebugIntentService");
  }

  @Override
  public void onHandleIntent(@Nullable Intent intent) {
    // A null intent or an unrecognised action is ignored.
    if ( null != intent ) {
      String action = intent.getAction();
      if ( ACTION_DUMP.equals(action) ) {
        Reporter.notifyDump(this);
      } else if ( ACTION_DUMP_AND_SEND.equals(action) ) {
        new DumpAndSend(this).run();
      } else if ( ACTION_CLEAR.equals(action) ) {
        AtomicReference<LogcatRecorder> ref = LogcatRecorder.runningInstance;
        // Logcat clearing runs on the AsyncTask executor, so it may still be in progress when the
        // notification is cancelled.
        AsyncTask.execute(new LogcatClearer());
        ReportType.MEDIA.clear(this, false);
        NotificationManager notificationManager =
          (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.id.universal_extras_debug_report_notification_id);
      }
    }
  }
}
