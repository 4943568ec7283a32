/*
 * Stand-in for Google Play services on the device (the Play services app, not the client libraries, which are used
 * for real): its location service and its vision module can't run here. As Robolectric shadows of the client classes
 * the app calls: Play services answers that it is available; the settings client finds the device's location
 * settings on (or off, when a test turns them off); the fused location client gives the device's last fix and
 * delivers each new fix (set by the test, as the device would find it) to the callbacks registered for updates, on
 * their looper; the barcode detector reads the code the camera shows (set by the test) in any frame.
 */
package host;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayServicesDevice {
	private static Location lastFix;
	private static boolean locationEnabled = true;
	private static final Map<LocationCallback, Looper> updates = new LinkedHashMap<>();
	private static Barcode shownCode;

	private PlayServicesDevice() {
	}

	/** A new process: no callback registered; the device's settings on, no fix, no code in front of the camera. */
	public static synchronized void reset() {
		updates.clear();
		lastFix = null;
		locationEnabled = true;
		shownCode = null;
	}

	/** The device finds its position: the fix becomes the last one and goes to every callback registered for updates. */
	public static void fix(double latitude, double longitude, float accuracy, long time) {
		Location location = new Location("fused");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(time);
		Map<LocationCallback, Looper> registered;
		synchronized (PlayServicesDevice.class) {
			lastFix = location;
			registered = new LinkedHashMap<>(updates);
		}
		for (Map.Entry<LocationCallback, Looper> entry : registered.entrySet()) {
			new Handler(entry.getValue()).post(() -> entry.getKey().onLocationResult(LocationResult.create(Collections.singletonList(location))));
		}
	}

	/** The device's location setting (on by default). */
	public static synchronized void locationEnabled(boolean enabled) {
		locationEnabled = enabled;
	}

	/** Whether any callback is registered for location updates. */
	public static synchronized boolean updating() {
		return !updates.isEmpty();
	}

	/** The code the camera shows from now on (a QR code when {@code qr}, else a bar code). */
	public static synchronized void showCode(String content, boolean qr) {
		Barcode barcode = new Barcode();
		barcode.rawValue = content;
		barcode.displayValue = content;
		barcode.format = qr ? Barcode.QR_CODE : Barcode.CODE_128;
		shownCode = barcode;
	}

	@Implements(GoogleApiAvailability.class)
	public static class ShadowGoogleApiAvailability {
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
			// Always answers SUCCESS and ignores the context and the minimum version, where the
			// real check compares the installed Play services with that version.
			return ConnectionResult.SUCCESS;
		}
	}

	@Implements(SettingsClient.class)
	public static class ShadowSettingsClient {
		@Implementation
		protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
			synchronized (PlayServicesDevice.class) {
				// The request is ignored, and a failure is always SETTINGS_CHANGE_UNAVAILABLE,
				// never the resolvable RESOLUTION_REQUIRED that the library gives when the user
				// could turn the settings on.
				return locationEnabled ? Tasks.forResult(new LocationSettingsResponse())
						: Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
			}
		}
	}

	@Implements(FusedLocationProviderClient.class)
	public static class ShadowFusedLocationProviderClient {
		@Implementation
		protected Task<Location> getLastLocation() {
			synchronized (PlayServicesDevice.class) {
				return Tasks.forResult(lastFix);
			}
		}

		@Implementation
		protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
			synchronized (PlayServicesDevice.class) {
				// The request's interval and priority are ignored, so fixes come only when the
				// test calls fix(). A null looper is stored as it is, whereas the library then
				// calls back on the calling thread's looper.
				updates.put(callback, looper);
			}
			return Tasks.forResult(null);
		}

		@Implementation
		protected Task<Void> removeLocationUpdates(LocationCallback callback) {
			synchronized (PlayServicesDevice.class) {
				updates.remove(callback);
			}
			return Tasks.forResult(null);
		}
	}

	@Implements(BarcodeDetector.class)
	public static class ShadowBarcodeDetector {
		@Implementation
		protected boolean isOperational() {
			// Always operational, where the real detector reports false until its native module is
			// downloaded.
			return true;
		}

		@Implementation
		protected SparseArray<Barcode> detect(Frame frame) {
			SparseArray<Barcode> codes = new SparseArray<>();
			synchronized (PlayServicesDevice.class) {
				if (shownCode != null) {
					// The frame's content is ignored. The code has no corner points or bounding
					// box, which the real detector fills in.
					codes.put(shownCode.rawValue.hashCode(), shownCode);
				}
			}
			return codes;
		}
	}
}
