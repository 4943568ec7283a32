/*
 * Receives the result of a last-location request, logs it when the shared logger is enabled, and
 * hands the location to LocationService with the service held by the task it was built for.
 */
package app.call.location;

import android.location.Location;
import android.util.Log;

import com.lanmezo.universal.internal.location.LocationService;

import app.call.Universal;

import app.util.Logger2;

import com.google.android.gms.tasks.OnSuccessListener;

public class LastLocationCallback implements OnSuccessListener<Location> {
	public final LocationService.LastLocationTask holder;

	public LastLocationCallback(final LocationService.LastLocationTask holder) {
		this.holder = holder;
	}

	@Override
	public void onSuccess(final Location result) {
		final Location location = (Location) result;
		final Logger2 log = Universal.LOG;
		if (log.enabled) {
			Log.d(log.tag, "Last location");
		}
		// The location is passed on as received, with no null check in this class.
		LocationService.handleLocation(holder.service, location);
	}
}
