/*
 * Part of the host stand-in (the Android device): Android creates a started service of the app's manifest on its first
 * start intent, hands each start intent to its onStartCommand on the main thread, and destroys it once it has stopped
 * itself or the app stopped it. Robolectric only records the start and stop intents (startService,
 * startForegroundService, stopService); run() does the device's part for the ones recorded so far, and runs nothing
 * else (the caller idles the main looper when it chooses).
 */
package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Services {
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/** The app (a new one each test) whose services these are. */
	private static Application app;
	private static int startId;

	private Services() {
	}

	/**
	 * Destroys the services that stopped themselves, then delivers the start intents the app sent since the last call,
	 * creating each service that isn't running; returns the services that got a start intent.
	 */
	public static List<Service> run() throws ClassNotFoundException {
		if (app != RuntimeEnvironment.getApplication()) {
			running.clear();
			app = RuntimeEnvironment.getApplication();
		}
		destroyStopped();
		List<Service> started = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			ComponentName component = intent.getComponent();
			if (component == null) {
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				if (info == null) {
					continue;
				}
				component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			ServiceController<? extends Service> controller = running.get(component.getClassName());
			Service bound = ShadowServiceBinding.running(component);
			if (controller == null && bound != null) {
				// already created by a bind: the same instance gets the start intent
				bound.onStartCommand(intent, 0, ++startId);
				started.add(bound);
				continue;
			}
			if (controller == null) {
				controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
				running.put(component.getClassName(), controller);
			}
			// as Android does: onStartCommand is called, nothing else queued on the main looper runs first
			controller.get().onStartCommand(intent, 0, ++startId);
			started.add(controller.get());
		}
		return started;
	}

	/** The running instance of a service class, or null. */
	public static <T extends Service> T get(Class<T> type) {
		ServiceController<? extends Service> controller = app == RuntimeEnvironment.getApplication() ? running.get(type.getName()) : null;
		return controller == null ? null : type.cast(controller.get());
	}

	private static void destroyStopped() {
		// stopped by the app (stopService), as Android destroys a started service then
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
			ServiceController<? extends Service> controller = intent.getComponent() == null ? null : running.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
			ServiceController<? extends Service> controller = it.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				it.remove();
			}
		}
	}
}
