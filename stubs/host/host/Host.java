/*
 * Part of the host stand-in (see Start): starts the app's process as Android would, with the backend stand-in
 * running and the app's own API-URL setting pointing at it. Tests and the start command go through here.
 */
package host;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.util.UniversalSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.PrintStream;

public final class Host {
	/** Singletons of the app that live as long as its process; a new process starts without them. */
	private static final String[][] PROCESS_STATE = {
			{"net.midanex.sdk.Rtcc", "instance"},
			{"app.call.Universal", "instance"},
			{"app.call.StartState$Holder", "instance"},
			{"app.capability.CapabilityManager", "instance"},
			{"app.media.export.MediaExporter", "instance"},
			{"app.call.sharing.ScreencastManager", "instance"},
			{"app.diagnostics.CrashHandler", "instance"},
			{"e.a.e.ar.LazyArBridge", "instance"},
			{"com.lanmezo.extras.debug.Debug", "instance"},
			{"com.lanmezo.universal.internal.ui.CallOverlay", "singleton"},
			{"com.lanmezo.uvc.DeviceManager", "instance"},
			{"app.call.step.RtccConnectStep", "declined"},
	};

	private static Backend backend;
	private static PrintStream deviceLogStream;

	private Host() {
	}

	/** The backend stand-in of the running app. */
	public static Backend backend() {
		return backend;
	}

	/**
	 * Starts a new process of the app: a fresh backend stand-in, the app's API-URL setting pointing at it, then the
	 * providers of the manifest (DebugProvider runs Universal.init).
	 */
	public static Backend startApp() throws Exception {
		stop();
		// Only the static fields listed here are cleared, unlike a real new process, in which
		// every class of the app starts with its static state fresh.
		for (String[] field : PROCESS_STATE) {
			Class<?> owner = Class.forName(field[0]);
			// as a new process has them: null, or false for a flag
			ReflectionHelpers.setStaticField(owner, field[1], owner.getDeclaredField(field[1]).getType() == boolean.class ? false : null);
		}
		// The call engine's native state too (stand-in: Engine)
		Engine.reset();
		// the device stand-ins too (Play services, the camera, the screen capture)
		PlayServicesDevice.reset();
		DeviceCamera.reset();
		Projection.reset();
		// Firebase's apps and instance-ID store are process-wide too (a new process initialises them again)
		FirebaseApp.clearInstancesForTest();
		FirebaseInstanceId.clearInstancesForTest();
		// FileProvider's cache of the file roots (under the data directory of the process that filled it) too
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
		// The device log (android.util.Log) goes to the file the logcat stand-in reads (stubs/host/bin/logcat)
		String deviceLog = System.getenv("HOST_DEVICE_LOG");
		if (deviceLog != null && deviceLogStream == null) {
			new FileOutputStream(deviceLog).close();
			deviceLogStream = new PrintStream(new FileOutputStream(deviceLog, true), true);
		}
		if (deviceLogStream != null) {
			ShadowLog.stream = deviceLogStream;
		}
		// The device's cameras (Robolectric's camera shadow): a back one and a front one, as a phone has
		addCamera(0, android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		backend = new Backend();
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences(UniversalSettings.PREFERENCES_NAME, Context.MODE_PRIVATE)
				.edit().putString("apiBaseUrl", backend.baseUrl()).commit();
		for (Environment environment : Environment.values()) {
			environment.overrideBaseUrl(backend.baseUrl());
		}
		Screens.startApp();
		return backend;
	}

	private static void addCamera(int id, int facing, int orientation) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(id, info);
	}

	public static void stop() {
		if (backend != null) {
			backend.close();
			backend = null;
		}
	}
}
