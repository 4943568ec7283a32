/*
 * Runs on a background thread. It gathers the report files through Reporter.dump, turns each into
 * a content URI under the authority made from the package name, and starts a share chooser with
 * the files attached and a build and device summary as the text. It then cancels the report
 * notification.
 */
package com.lanmezo.extras.debug;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.diagnostics.AppBuildInfo;
import app.diagnostics.DeviceInfo;
import app.diagnostics.Marker;
import app.diagnostics.SdkBuildInfo;

import io.xoi.visionlive.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the debug reports and opens the share sheet with them, the build and device information
 * in the text. The files are shared through DebugProvider.
 */
public class DumpAndSend implements Runnable {

  /** Appended to the package name to give the authority of DebugProvider. */
  public static final String AUTHORITY_SUFFIX = ".universal.extras.debug";

  /**
   * Used to find files, start the chooser and reach the notification service; the activity passes
   * the application context.
   */
  public final Context context;

  public DumpAndSend(Context context) {
    this.context = context;
  }

  @Override
  public void run() {
    // The list may be empty, and then the chooser opens with nothing attached.
    List<File> reports = Reporter.dump(context);
    String authority = context.getPackageName() + AUTHORITY_SUFFIX;
    ArrayList<Uri> uris = new ArrayList<>(reports.size());
    for (File report : reports) {
      // getUriForFile throws IllegalArgumentException for a file outside the paths the provider
      // declares.
      uris.add(FileProvider.getUriForFile(context, authority, report));
    }

    Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
    send.setType("application/gzip");
    send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.universal_extras_debug_report_subject, context.getPackageName()));
    send.putExtra(Intent.EXTRA_TEXT, describe(context));
    send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    // Grants every app that receives this intent read access to its content URIs.
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    Intent chooser = Intent.createChooser(send, context.getText(R.string.universal_extras_debug_report_chooser));
    // A context that is not an activity has no task, and starting an activity from it without this
    // flag throws.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(chooser);

    // The reports are on their way, so the notification offering them is no longer needed.
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
      .cancel(R.id.universal_extras_debug_report_notification_id);
  }

  public static String describe(Context context) {
    Marker marker = new Marker();
    AppBuildInfo app = new AppBuildInfo(marker);
    SdkBuildInfo sdk = new SdkBuildInfo(marker);
    DeviceInfo device = new DeviceInfo(context, marker);
    // Each line of the summary ends with a newline, the last one included.
    return "Application: " + device.packageName + " " + device.versionName + " (" + device.versionCode + ")"
      + " " + device.buildType + " " + device.flavor + " " + device.buildDate + " #" + device.gitSha + "\n"
      + "Installer: " + device.installerPackage + "\n"
      + "Standby bucket: " + device.standbyBucket + "\n"
      + "Universal: " + app.versionName + " (" + app.versionCode + ") " + app.buildDate + " #" + app.gitSha + "\n"
      + "Rtcc: " + sdk.versionName + " Mucl " + sdk.versionMucl + " " + sdk.buildDate + " #" + sdk.gitSha + "\n"
      + "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
      + " Android " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")\n";
  }
}
