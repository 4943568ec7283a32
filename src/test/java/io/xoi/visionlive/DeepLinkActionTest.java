/*
 * Checks deep links launched through Screens: a link without data opens the home screen in a new
 * task. The debug link's true, maybe and false paths switch the logger's verbosity and the network
 * logging level, and show a toast. Every test starts the host, and @After stops it.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.content.Intent;

import com.lanmezo.extras.debug.Debug;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import e.a.e.network.ApiFactory;
import e.a.e.network.LoggingInterceptor;
import host.Host;
import host.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActionTest {
	@After
	public void stop() {
		Host.stop();
	}

	@Test
	public void linkWithoutDataLaunchesTheAppOnItsHome() throws Exception {
		Host.startApp();
		AgentFixtures.registeredAgent("Ann Smith", false);
		Activity shown = Screens.launch(Screens.intentFor("visionlive://"));
		assertTrue(shown instanceof HomeActivity);
		// The flag is tested by masking, since the intent may carry other flags too.
		assertTrue((shown.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void debugLinkSetsTheDebugMode() throws Exception {
		Host.startApp();
		Screens.launch(Screens.intentFor("https://app.lanmezo.com/debug/true"));
		assertTrue(Debug.logger().verboseEnabled);
		assertEquals(LoggingInterceptor.Level.BODY, ApiFactory.getModelConfig().level);
		assertEquals("Debug mode enabled", ShadowToast.getTextOfLatestToast());

		// An unrecognised value changes nothing: the level stays at the BODY set by the previous
		// link.
		Screens.launch(Screens.intentFor("https://app.lanmezo.com/debug/maybe"));
		assertEquals(LoggingInterceptor.Level.BODY, ApiFactory.getModelConfig().level);

		Screens.launch(Screens.intentFor("https://app.lanmezo.com/debug/false"));
		// After false even info logging is off, and network logging drops to NONE.
		assertFalse(Debug.logger().infoEnabled);
		assertEquals(LoggingInterceptor.Level.NONE, ApiFactory.getModelConfig().level);
		assertEquals("Debug mode disabled", ShadowToast.getTextOfLatestToast());
	}
}
