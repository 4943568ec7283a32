package app.call.location;

import android.location.Location;
import android.util.Log;

import com.lanmezo.universal.internal.location.LocationService;

import app.call.Universal;

import app.util.Logger2;

import e.e.a.a.n.f_2;

public class LastLocationCallback implements f_2 {
	public final LocationService.LastLocationTask holder;

	public LastLocationCallback(final LocationService.LastLocationTask holder) {
		this.holder = holder;
	}

	@Override
	public void c(final Object result) {
		// The result is cast straight to Location; handleLocation receives it even when it is
		// null.
		final Location location = (Location) result;
		final Logger2 log = Universal.LOG;
		if (log.enabled) {
			Log.d(log.tag, "Last location");
		}
		LocationService.handleLocation(holder.this$0, location);
	}
}
