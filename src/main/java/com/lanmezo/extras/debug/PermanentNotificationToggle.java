/*
 * A boolean preference that starts PermanentNotificationService when set to true and stops it when
 * set to false or null. It uses the context passed at construction.
 */
package com.lanmezo.extras.debug;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.Nullable;

import app.support.BooleanPreference;

public class PermanentNotificationToggle extends BooleanPreference {
  public final Context context;

  public PermanentNotificationToggle(
    SharedPreferences preferences, String key, Boolean defaultValue, Context context
  ) {
    super(preferences, key, defaultValue);
    this.context = context;
  }

  @Override
  public void set(@Nullable Boolean value) {
    super.set(value);
    if ( Boolean.TRUE.equals(value) ) {
      Context context = this.context;
      int notificationId = PermanentNotificationService.NOTIFICATION_ID;
      Intent intent =
        new Intent(context, PermanentNotificationService.class);
      // From Android O, an app in the background may start such a service only as a foreground
      // service, which must then call startForeground promptly.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        context.startForegroundService(intent);
      else
        context.startService(intent);
    } else {
      // Stopping is harmless when the service is not running; stopService then simply returns
      // false.
      Context context = this.context;
      int notificationId = PermanentNotificationService.NOTIFICATION_ID;
      context.stopService(
        new Intent(context, PermanentNotificationService.class));
    }
  }
}
