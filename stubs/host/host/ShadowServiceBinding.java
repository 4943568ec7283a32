/*
 * Part of the host stand-in (the Android device): Android creates a service of the app's manifest on its first bind
 * (BIND_AUTO_CREATE), hands the binder its onBind returns to the connection, and destroys the service when its last
 * connection unbinds. Robolectric only hands out binders registered beforehand; this shadow of ContextImpl does the
 * device's part, then lets Robolectric deliver the connection as usual.
 */
package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceBinding extends ShadowContextImpl {
	private static final Map<ComponentName, ServiceController<? extends Service>> created = new HashMap<>();
	private static final Map<ServiceConnection, ComponentName> bound = new HashMap<>();
	/** The app (a new one each test) whose services these are. */
	private static Application app;

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		if (app != RuntimeEnvironment.getApplication()) {
			forget();
			app = RuntimeEnvironment.getApplication();
		}
		ComponentName component = intent.getComponent();
		if (component != null && !created.containsKey(component) && (flags & Context.BIND_AUTO_CREATE) != 0 && declared(component)) {
			try {
				ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
				// onBind runs once per component here, so a later bind with another action or data
				// gets the same binder; Android calls onBind again for each intent that is not
				// filter-equal.
				shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, controller.get().onBind(intent));
				created.put(component, controller);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		if (component != null && created.containsKey(component)) {
			bound.put(connection, component);
		}
		return super.bindService(intent, connection, flags);
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		super.unbindService(connection);
		ComponentName component = app == RuntimeEnvironment.getApplication() ? bound.remove(connection) : null;
		if (component != null && !bound.containsValue(component)) {
			// Only onDestroy runs here; Android calls the service's onUnbind before destroying it
			// once its last client unbinds.
			created.remove(component).destroy();
		}
	}

	/** The instance of the service that binding created and that still runs, or null. */
	static Service running(ComponentName component) {
		ServiceController<? extends Service> controller = app == RuntimeEnvironment.getApplication() ? created.get(component) : null;
		return controller == null ? null : controller.get();
	}

	private static void forget() {
		created.clear();
		bound.clear();
	}

	private static boolean declared(ComponentName component) {
		try {
			RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(component, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
