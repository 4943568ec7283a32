/*
 * When the broadcast arrives, the upload service is started if uploads are pending and the service
 * is not already running. If a call is active, the alarm is rescheduled instead, so the check runs
 * again later. Whether the service is running is found by scanning running services for
 * UploaderService's class name.
 */
package com.lanmezo.universal.media;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.media.export.MediaFiles;

import net.midanex.sdk.Rtcc;

public class UploadReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, Intent intent) {
    // While a call is in progress, uploads are deferred by rescheduling the alarm and nothing
    // is started now.
    if (Rtcc.instance().call().call != null) {
      UploaderService.scheduleAlarm(context);
      return;
    }
    boolean pendingUploads = MediaFiles.hasPendingUploads(context);
    boolean serviceRunning;
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (manager != null) {
      serviceRunning = false;
      // Services are matched by class name. When no ActivityManager is available, the service is
      // treated as not running.
      for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (UploaderService.class.getName().equals(serviceInfo.service.getClassName())) {
          serviceRunning = true;
          break;
        }
      }
    } else {
      serviceRunning = false;
    }
    if (pendingUploads & !serviceRunning) {
      Intent service = new Intent(context, UploaderService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From Android O a start that may come from the background has to use
        // startForegroundService, and the started service must then promote itself to the
        // foreground promptly.
        context.startForegroundService(service);
      } else {
        context.startService(service);
      }
    }
  }
}
