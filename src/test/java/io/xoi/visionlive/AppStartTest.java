/*
 * Robolectric tests that start the whole app with Host.startApp and check what that start leaves
 * behind: a current AppContext, an idle SDK that has its bus, and the native logger level handed
 * to the engine. The first screen depends on whether an agent is registered: without one the
 * launch lands on ActivateActivity, and after AgentFixtures registers one it lands on Home. Home's
 * buttons are clicked one at a time, and each intent they start is read back through clickAndGet.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanmezo.extras.qos.QualityOfServiceActivity;

import net.midanex.sdk.Rtcc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.call.AppContext;
import app.util.Logger2;
import host.Engine;
import host.Host;
import host.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program starts (provider → Universal.init → engine), and Home's buttons. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/**
	 * Host.stop runs after every test, whether it passed or failed, so state set up by startApp
	 * never carries into the next test.
	 */
	@After
	public void stop() {
		Host.stop();
	}

	@Test
	public void startInitialisesTheSdkAndTheEngine_andSendsAnUnregisteredAgentToActivation() throws Exception {
		Host.startApp();

		assertNotNull(AppContext.getCurrent());
		assertSame(Rtcc.Status.IDLE, Rtcc.instance().status);
		// Reading the bus is the real check here, because it would throw if this start had not
		// initialised the SDK.
		assertNotNull(Rtcc.instance().bus); // Rtcc.instance() throws unless this start ran Rtcc.init (it loaded the engine)
		// The engine was handed its native logger's level when it was set up.
		assertEquals(Logger2.forCategory(Logger2.LogCategory.NATIVE).level, Engine.last("nSetLoggerLevel").arg(0));

		Activity screen = Screens.launch(Screens.intentFor(null));
		assertTrue(screen instanceof ActivateActivity);
		assertTrue(Screens.visibleTexts(screen).contains("Activate this device"));
	}

	@Test
	public void homeShowsTheAgent_andEachButtonOpensWhatItsListenerNames() throws Exception {
		Host.startApp();
		AgentFixtures.registeredAgent("Agent Smith", false);
		HomeActivity home = (HomeActivity) Screens.launch(Screens.intentFor(null));
		assertTrue(Screens.visibleTexts(home).contains("Agent Smith"));

		assertEquals(InviteActivity.class.getName(), clickAndGet(home, R.id.home_invite).getComponent().getClassName());
		assertEquals(SessionActivity.class.getName(), clickAndGet(home, R.id.home_session).getComponent().getClassName());
		assertEquals(QualityOfServiceActivity.class.getName(), clickAndGet(home, R.id.home_quality).getComponent().getClassName());
		assertEquals(ProfileActivity.class.getName(), clickAndGet(home, R.id.home_profile).getComponent().getClassName());
		Intent help = clickAndGet(home, R.id.home_help);
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(Uri.parse(home.getString(R.string.help_and_support)), help.getData());
		// The button opens the RemoteView app, when the device has it.
		home.findViewById(R.id.home_deeplink).performClick();
		// No activity handles the remoteview intent yet, so the click starts nothing and the
		// shadow has no intent to return.
		assertNull(shadowOf(home).getNextStartedActivity());
		ResolveInfo remoteView = new ResolveInfo();
		remoteView.activityInfo = new ActivityInfo();
		remoteView.activityInfo.packageName = "remoteview.app";
		remoteView.activityInfo.name = "remoteview.app.Main";
		// Once this ResolveInfo is registered, the package manager can resolve the VIEW intent, so
		// the next click does start it.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("remoteview://home")), remoteView);
		Intent deepLink = clickAndGet(home, R.id.home_deeplink);
		assertEquals(Uri.parse("remoteview://home"), deepLink.getData());
	}

	/**
	 * Clicks the button, then idles so that posted work runs. It then takes the next started
	 * intent, which the shadow removes as it returns it, so each call sees only the intent from
	 * its own click. A click that starts nothing fails the assertion.
	 */
	private static Intent clickAndGet(Activity activity, int button) {
		activity.findViewById(button).performClick();
		Screens.idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}
}
