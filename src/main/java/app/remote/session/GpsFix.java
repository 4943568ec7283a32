/*
 * Immutable holder for one location fix: coordinates, a long time value and an integer accuracy.
 * It also has one shared US-locale timestamp pattern that includes the zone offset.
 */
package app.remote.session;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class GpsFix {
  public static final SimpleDateFormat timestampFormat =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
  public final double latitude;
  public final double longitude;
  public final long time;
  public final int accuracy;

  public GpsFix(double latitude, double longitude, long time, int accuracy) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.time = time;
    this.accuracy = accuracy;
  }

}
