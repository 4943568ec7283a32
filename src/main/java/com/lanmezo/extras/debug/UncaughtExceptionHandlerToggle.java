/*
 * A boolean preference that installs or removes one process-wide CrashHandler as the default
 * uncaught-exception handler. The constructor creates CrashHandler.instance on first use, so every
 * toggle shares that one handler. set() tracks installation through the handler's reportingEnabled
 * flag and previousHandler field.
 */
package com.lanmezo.extras.debug;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import app.diagnostics.CrashHandler;
import app.support.BooleanPreference;

public class UncaughtExceptionHandlerToggle extends BooleanPreference {
  public final CrashHandler handler;

  public UncaughtExceptionHandlerToggle(
    SharedPreferences preferences, String key, Boolean defaultValue, Context context
  ) {
    super(preferences, key, defaultValue);
    if ( null == CrashHandler.instance ) {
      synchronized (CrashHandler.class) {
        // Re-checked under the class lock so that concurrent constructors create a single handler.
        if ( null == CrashHandler.instance ) {
          CrashHandler.instance = new CrashHandler(context);
        }
      }
    }
    handler = CrashHandler.instance;
  }

  @Override
  public void set(@Nullable Boolean value) {
    super.set(value);
    if ( Boolean.TRUE.equals(value) ) {
      CrashHandler handler = this.handler;
      // The reporting flag keeps repeated enables from chaining the handler to itself as its own
      // previous handler.
      if ( !handler.reportingEnabled ) {
        // Remember the handler being replaced so that disabling can put it back.
        handler.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        handler.reportingEnabled = true;
      }
    } else {
      CrashHandler handler = this.handler;
      if ( handler.reportingEnabled ) {
        // Only restore the previous handler if nobody replaced ours since
        if ( handler == Thread.getDefaultUncaughtExceptionHandler() ) {
          Thread.setDefaultUncaughtExceptionHandler(handler.previousHandler);
          handler.previousHandler = null;
        }
        // Cleared even when another handler has since replaced ours, so a later enable records
        // that other handler as the previous one.
        handler.reportingEnabled = false;
      }
    }
  }
}
