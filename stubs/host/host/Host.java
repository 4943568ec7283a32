/*
 * Part of the host stand-in (see Start): starts the app's process as Android would, with the backend stand-in
 * running and the app's own API-URL setting pointing at it. Tests and the start command go through here.
 */
package host;

import android.content.Context;

import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.util.UniversalSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
	};

	private static Backend backend;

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
		for (String[] field : PROCESS_STATE) {
			ReflectionHelpers.setStaticField(Class.forName(field[0]), field[1], null);
		}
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

	public static void stop() {
		if (backend != null) {
			backend.close();
			backend = null;
		}
	}
}
