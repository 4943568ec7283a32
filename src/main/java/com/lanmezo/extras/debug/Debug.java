/*
 * Holds one process-wide set of debug toggles. Each toggle is a boolean stored in a private
 * SharedPreferences file and exposed as a LazyValue. instance() builds the singleton lazily from
 * the application context. The constructor binds each key to a toggle class whose set() can also
 * apply a side effect, such as starting a service or changing StrictMode. The notification,
 * strict-mode, crash-handler and Logcat toggles call persist() while being built; the FCM and
 * media-stats ones do not. Two static helpers map Android log levels to names and back, falling
 * back to WARN.
 */
package com.lanmezo.extras.debug;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.call.Universal;
import app.support.BooleanPreference;
import app.support.LazyValue;
import app.support.PreferenceValue;
import app.util.AppInfo;
import app.util.Logger2;

@Keep
public final class Debug {

  private static final Logger2 logger = Logger2.create("DEBUG", "DEBUG");
  private static final String PREFERENCES_KEY = "universal_extras_debug";
  private static Debug instance;

  private final LazyValue<Boolean> permanentNotification;
  private final LazyValue<Boolean> strictMode;
  private final LazyValue<Boolean> fcmMessages;
  private final LazyValue<Boolean> uncaughtExceptionHandler;
  private final LazyValue<Boolean> logcatRecorder;
  private final LazyValue<Boolean> mediaStats;

  private Debug(Context context) {

    // Rejects any other context so the singleton cannot keep an Activity alive. instance() already
    // passes getApplicationContext(), so this throws only when that call returns a non-Application
    // context.
    if ( !(context instanceof Application) )
      throw new IllegalArgumentException("[context] must be an Application context!");

    SharedPreferences preferences =
      context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

    PreferenceValue<Boolean> value =
      new PermanentNotificationToggle(preferences, "permanent_notification", false, context);
    value.persist();
    permanentNotification = value;

    // Enabling installs the strict policies built below. False or null replaces both process-wide
    // policies with permissive ones, which discards any policy set elsewhere.
    value = new BooleanPreference(preferences, "strict_mode", false) {
      @Override
      public void set(@Nullable Boolean value) {
        super.set(value);
        if ( Boolean.TRUE.equals(value) ) {
          StrictMode.setThreadPolicy(buildStrictThreadPolicy());
          StrictMode.setVmPolicy(buildStrictVmPolicy());
        } else {
          StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
          StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
      }
    };
    value.persist();
    strictMode = value;

    // A plain stored flag with no side effect, and unlike the toggles above it is not persisted
    // here.
    value = new BooleanPreference(preferences, "fcm_messages", false);
    fcmMessages = value;

    value = new UncaughtExceptionHandlerToggle(preferences, "uncaught_exception_handler", false, context);
    value.persist();
    uncaughtExceptionHandler = value;

    value = new LogcatRecorderToggle(preferences, "logcat_recorder", false);
    value.persist();
    logcatRecorder = value;

    // Media stats is also built without calling persist().
    mediaStats = value = new MediaStatsToggle(preferences, "media_stats", false, context);
  }

  /**
   * Builds the thread policy used when in strict mode.
   */
  private StrictMode.ThreadPolicy buildStrictThreadPolicy() {
    // Detects every thread-policy violation and reports each one by flashing the screen and
    // writing to the log.
    return new StrictMode.ThreadPolicy.Builder().detectAll().penaltyFlashScreen()
      .penaltyLog().build();
  }

  /**
   * Builds the vm policy used when in strict mode.
   */
  @SuppressLint("InlinedApi")
  private StrictMode.VmPolicy buildStrictVmPolicy() {
    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

    builder.detectActivityLeaks();
    builder.detectLeakedClosableObjects();
    builder.detectLeakedSqlLiteObjects();
    char[] chars = AppInfo.ALPHABET;
    builder.detectLeakedRegistrationObjects();
    builder.detectFileUriExposure();

    // Each of these detectors exists only from the API level checked, which is why the InlinedApi
    // lint warning is suppressed.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
      builder.detectCleartextNetwork();

    if ( AppInfo.isAtLeastOreo() )
      builder.detectContentUriWithoutPermission();

    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
      builder.detectNonSdkApiUsage();

    // Logging is the only penalty, so VM violations are reported but do not stop the process.
    builder.penaltyLog();

    return builder.build();
  }

  @Keep
  public static Debug instance(Context context) {
    if (null == instance) {
      synchronized (Universal.class) {
        // Checked again under the lock so that two first callers racing here build only one Debug.
        if (null == instance) {
          instance = new Debug(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  /**
   * An instance of a {@link LazyValue} to get/set the "permanent notification"
   * debug toggle.
   */
  @Keep
  public LazyValue<Boolean> permanentNotification() {
    return permanentNotification;
  }

  /**
   * An instance of a {@link LazyValue} to get/set the "strict mode" debug
   * toggle.
   */
  @Keep
  public LazyValue<Boolean> strictMode() {
    return strictMode;
  }

  /**
   * An instance of a {@link LazyValue} to get/set the "FCM messages" debug
   * toggle.
   */
  @Keep
  public LazyValue<Boolean> fcmMessages() {
    return fcmMessages;
  }

  /**
   * An instance of a {@link LazyValue} to get/set the "uncaught exception
   * handler" debug toggle.
   */
  @Keep
  public LazyValue<Boolean> uncaughtExceptionHandler() {
    return uncaughtExceptionHandler;
  }

  /**
   * An instance of a {@link LazyValue} to get/set the "Logcat recorder" debug
   * toggle.
   */
  @Keep
  public LazyValue<Boolean> logcatRecorder() {
    return logcatRecorder;
  }


  @Keep
  public LazyValue<Boolean> mediaStats() {
    return mediaStats;
  }

  public static Logger2 logger() {
    return logger;
  }

  public static String logLevelToString(Integer i) {
    // Null becomes -1 and, like any unlisted level, falls through to WARN. For example, Log.WARN
    // itself and Log.ASSERT (7) both give "WARN".
    switch (null != i ? i : -1) {
      case Log.VERBOSE:
        return "VERBOSE";
      case Log.DEBUG:
        return "DEBUG";
      case Log.INFO:
        return "INFO";
      case Log.ERROR:
        return "ERROR";
      default:
        return "WARN";
    }
  }

  public static Integer stringToLogLevel(String s) {
    // Matching is case-sensitive: null, "" and "debug" all yield Log.WARN. The two helpers
    // therefore round-trip only for the four listed names and WARN.
    switch (null != s ? s : "") {
      case "VERBOSE":
        return Log.VERBOSE;
      case "DEBUG":
        return Log.DEBUG;
      case "INFO":
        return Log.INFO;
      case "ERROR":
        return Log.ERROR;
      default:
        return Log.WARN;
    }
  }
}
