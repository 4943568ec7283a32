/*
 * Tests the LazyArBridge that a started app exposes as Universal.instance.callOverlay. When no
 * plugin is named, the availability check sets ArCoreState to UNSUPPORTED and the bridge has no
 * activity class. When ArPlugin's class name is written under ArBridge.META_DATA_KEY, the state
 * becomes READY and startActivity opens the plugin's own screen.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.app.Application;

import com.lanmezo.universal.ar.ArBridge;
import com.lanmezo.universal.ar.ArCoreState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.call.Universal;
import e.a.e.ar.LazyArBridge;
import host.ArPlugin;
import host.Host;
import host.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArBridgeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		Host.stop();
	}

	@Test
	public void withNoPluginDeclaredArIsUnsupported() throws Exception {
		Host.startApp();
		LazyArBridge bridge = Universal.instance.callOverlay;
		bridge.checkArCoreAvailability();
		// ArCoreState.get reads a state that the availability check has just set, so the call on
		// the line above has to come first.
		assertEquals(ArCoreState.UNSUPPORTED, ArCoreState.get());
		assertTrue(bridge.isArCoreUnsupported());
		assertNull(bridge.getActivityClass());
	}

	@Test
	public void pluginNamedInTheManifestIsLoadedAndStartsItsScreen() throws Exception {
		// The metadata is written into the package info before Host.startApp, so the app that
		// starts already sees the plugin named.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString(ArBridge.META_DATA_KEY, ArPlugin.class.getName());
		Host.startApp();
		LazyArBridge bridge = Universal.instance.callOverlay;
		bridge.checkArCoreAvailability();
		assertEquals(ArCoreState.READY, ArCoreState.get());

		Activity screen = Screens.launch(Screens.intentFor(null));
		bridge.startActivity(screen);
		assertEquals(ArPlugin.ArActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
