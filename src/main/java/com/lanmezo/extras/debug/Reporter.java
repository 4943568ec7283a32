/*
 * Snapshots the current logcat recording into a gzip report and lists every stored report, then
 * posts one notification whose tap and actions start DebugIntentService to send or clear the
 * reports. notifyDump and notifyCrash both build on notifyReport, and the crash version puts the
 * stack trace in the expanded text. On Android O and later the channel is created before each
 * post, because a post needs a channel there.
 */
package com.lanmezo.extras.debug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.diagnostics.ReportType;

import io.xoi.visionlive.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.GzipSink;
import okio.Okio;

/**
 * Takes the debug reports and tells the user about them with a notification offering to send or
 * clear them.
 */
public final class Reporter {

  private Reporter() {
  }

  /**
   * Snapshots the logcat recording into a new compressed report and returns every stored report,
   * newest first within each type.
   */
  public static List<File> dump(Context context) {
    // An empty recording is skipped, so no empty report file is made.
    File current = ReportType.LOGCAT.getCurrentFile(context);
    if ( current.length() > 0L ) {
      File report = ReportType.LOGCAT.newReportFile(context);
      // try-with-resources closes both ends, and closing the GzipSink writes the gzip trailer;
      // without the close the file would be cut short.
      try (BufferedSource source = Okio.buffer(Okio.source(current));
           BufferedSink sink = Okio.buffer(new GzipSink(Okio.sink(report)))) {
        sink.writeAll(source);
      } catch (IOException e) {
        // A failed copy is only logged, and the reports are listed anyway.
        Debug.logger().error(e);
      }
    }
    List<File> reports = new ArrayList<>();
    // Logcat reports come before media reports in the returned list.
    reports.addAll(Arrays.asList(ReportType.LOGCAT.listReports(context)));
    reports.addAll(Arrays.asList(ReportType.MEDIA.listReports(context)));
    return reports;
  }

  public static void notifyDump(Context context) {
    // The dump runs first, and its count both picks the plural form and fills in the text.
    int count = dump(context).size();
    notifyReport(context,
      context.getText(R.string.universal_extras_debug_notification_report_title),
      context.getResources().getQuantityString(R.plurals.universal_extras_debug_notification_report_text, count, count),
      null);
  }

  /**
   * Called from the crash handler before the process ends; the stack trace goes into the
   * notification so it survives the crash.
   */
  public static void notifyCrash(Context context, Thread thread, Throwable throwable) {
    StringWriter stackTrace = new StringWriter();
    // printStackTrace includes the causes and suppressed exceptions in the text.
    throwable.printStackTrace(new PrintWriter(stackTrace));
    notifyReport(context,
      context.getString(R.string.universal_extras_debug_notification_crash_title, thread.getName()),
      String.valueOf(throwable),
      stackTrace.toString());
  }

  /**
   * Every report uses the same notification id, so a new one replaces any report notification
   * already shown, and DumpAndSend cancels it by that id.
   */
  public static void notifyReport(Context context, CharSequence title, CharSequence text, CharSequence details) {
    String channelId = context.getString(R.string.universal_extras_debug_default_notification_channel_id);
    // Creating a channel whose id already exists does not reset the importance the user has
    // chosen, so running this on every call is harmless.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
      NotificationChannel channel = new NotificationChannel(
        channelId,
        context.getText(R.string.universal_extras_debug_default_notification_channel_name),
        NotificationManager.IMPORTANCE_LOW
      );
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    // Send and clear go to the same service and are told apart only by the intent's action.
    Intent sendIntent = new Intent(context, DebugIntentService.class);
    sendIntent.setAction(DebugIntentService.ACTION_DUMP_AND_SEND);
    Intent clearIntent = new Intent(context, DebugIntentService.class);
    clearIntent.setAction(DebugIntentService.ACTION_CLEAR);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
    builder.setSmallIcon(R.drawable.universal_extras_debug_ic_inbox_24dp);
    builder.setColor(ContextCompat.getColor(context, R.color.universal_colorNotification));
    builder.setContentTitle(title);
    builder.setContentText(text);
    // The expanded text is the details when there are any, such as the crash stack trace, and
    // otherwise the short text again.
    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(details != null ? details : text));
    builder.setCategory(Notification.CATEGORY_ERROR);
    // Devices before Android O use this priority in place of the channel's importance.
    builder.setPriority(Notification.PRIORITY_LOW);
    builder.setLocalOnly(true);
    builder.setAutoCancel(true);
    // Both PendingIntents use request code 0 but have different actions, so the system keeps them
    // as separate PendingIntents.
    builder.setContentIntent(PendingIntent.getService(context, 0, sendIntent, 0));
    builder.addAction(R.drawable.universal_extras_debug_ic_inbox_24dp,
      context.getText(R.string.universal_extras_debug_notification_report_send),
      PendingIntent.getService(context, 0, sendIntent, 0));
    builder.addAction(R.drawable.universal_extras_debug_ic_clear_24dp,
      context.getText(R.string.universal_extras_debug_notification_report_clear),
      PendingIntent.getService(context, 0, clearIntent, 0));

    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
      .notify(R.id.universal_extras_debug_report_notification_id, builder.build());
  }
}
