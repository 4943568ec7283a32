/*
 * A boolean preference that deletes stored media report data whenever it is switched off.
 */
package com.lanmezo.extras.debug;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import app.diagnostics.ReportType;
import app.support.BooleanPreference;

public class MediaStatsToggle extends BooleanPreference {
  public final Context context;

  public MediaStatsToggle(
    SharedPreferences preferences, String key, Boolean defaultValue, Context context
  ) {
    super(preferences, key, defaultValue);
    this.context = context;
  }

  @Override
  public void set(@Nullable Boolean value) {
    super.set(value);
    // Null counts as off. Turning the toggle on changes nothing beyond the stored value.
    if ( null == value || !value )
      ReportType.MEDIA.clear(context, false);
  }
}
