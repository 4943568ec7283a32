/*
 * Robolectric tests of the debug extras. A debug deep link sets or clears a group of debug toggles
 * at once. The developer options screen shows incoming push messages as notifications that open in
 * full. A permanent foreground notification offers a dump action and a stop action. The
 * DebugToggles rule supplies the default exception handler that turning debug off must restore.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.lanmezo.extras.debug.Debug;
import com.lanmezo.extras.debug.DebugIntentService;
import com.lanmezo.extras.debug.DeveloperOptionsActivity;
import com.lanmezo.extras.debug.PermanentNotificationService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import app.diagnostics.CrashHandler;
import app.diagnostics.LogcatRecorder;
import e.a.e.network.ApiFactory;
import e.a.e.network.LoggingInterceptor;
import host.Host;
import host.Push;
import host.Screens;
import host.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugExtrasTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final DebugToggles debug = new DebugToggles();

	@Test
	public void debugDeepLinkTurnsTheDebugTogglesOnAndOff() throws Exception {
		Host.startApp();
		// debug/true must switch on body logging, verbose logs, the logcat recorder, the crash
		// handler and media stats, and start the permanent notification service.
		Screens.launch(Screens.intentFor("visionlive-debug://debug/true"));
		assertEquals(LoggingInterceptor.Level.BODY, ApiFactory.getModelConfig().level);
		assertTrue(Debug.logger().verboseEnabled);
		assertNotNull(LogcatRecorder.runningInstance.get());
		assertSame(CrashHandler.instance, Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(Debug.instance(app).mediaStats().get());
		assertEquals(PermanentNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// debug/false must reverse each of those toggles and stop the same service.
		Screens.launch(Screens.intentFor("visionlive-debug://debug/false"));
		assertEquals(LoggingInterceptor.Level.NONE, ApiFactory.getModelConfig().level);
		assertFalse(Debug.logger().infoEnabled);
		assertNull(LogcatRecorder.runningInstance.get());
		assertSame(debug.platformHandler, Thread.getDefaultUncaughtExceptionHandler());
		assertFalse(Debug.instance(app).mediaStats().get());
		assertEquals(PermanentNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void pushMessageShownWhenDeveloperOptionsAskAndOpenedInFull() throws Exception {
		Host.startApp();
		// The deep link without a true or false value opens the developer options screen.
		Activity options = Screens.launch(Screens.intentFor("visionlive-debug://debug"));
		assertTrue(options instanceof DeveloperOptionsActivity);
		// Turns on showing push messages before the push is sent, so the push produces a
		// notification.
		options.findViewById(R.id.universal_extras_debug_fcm_messages).performClick();

		Push.send(Collections.singletonMap("payload", "{\"size\":2}"));
		Notification shown = null;
		// Keeps the last notification with that title. If none exists, shown stays null and the
		// next assertion throws.
		for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			if ("Push message received".contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE))) {
				shown = notification;
			}
		}
		assertEquals("payload:\n{\"size\":2}", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		shown.contentIntent.send();
		List<String> texts = Screens.visibleTexts(Screens.launch(shadowOf(app).getNextStartedActivity()));
		// The full view lists To, SentTime and Ttl, then the payload pretty-printed with a
		// two-space indent.
		assertTrue(texts.toString(), texts.contains("To:\nhost\nSentTime:\n0\nTtl:\n0\n\npayload:\n{\n  \"size\": 2\n}\n"));
	}

	@Test
	public void permanentNotificationStaysUntilItsStopAction() throws Exception {
		Host.startApp();
		Screens.launch(Screens.intentFor("visionlive-debug://debug/set?permanentNotification=true"));
		// The first service started by the set link is taken as the permanent notification
		// service.
		PermanentNotificationService service = (PermanentNotificationService) Services.run().get(0);
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertEquals("Debug mode is on", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification must be ongoing.
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Action 0 starts DebugIntentService with the dump-and-send action, and action 1 stops the
		// notification.
		shown.actions[0].actionIntent.send();
		assertEquals(DebugIntentService.ACTION_DUMP_AND_SEND, shadowOf(app).getNextStartedService().getAction());
		shown.actions[1].actionIntent.send();
		// Runs the services again so the stop action is handled before the foreground state and
		// the toggle are checked.
		Services.run();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(Debug.instance(app).permanentNotification().get());
	}
}
