/*
 * Drives the app's debug report under Robolectric and checks the share intent the app hands to the
 * chooser. Each test starts the host and turns on the logcat recorder through
 * DiagnosticsTest.recordLog, so a report has content. The dump is then triggered from the profile
 * screen, from the debug deep link's send path, or from the debug intent service. The DebugToggles
 * rule saves the default uncaught-exception handler before each test and switches debugging off
 * afterwards, so no recorder or notification carries over into the next test. awaitShareSheet and
 * reportNotification read Robolectric shadows that Engine.await polls until the expected state
 * appears.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.lanmezo.extras.debug.DebugIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.diagnostics.ReportType;
import host.Engine;
import host.Host;
import host.Screens;
import host.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugReportTest {
	/**
	 * One application instance for the whole test; its shadow holds the queue of started
	 * activities that awaitShareSheet reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Only read through its shadow, by reportNotification.
	 */
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	@Rule
	public final DebugToggles debug = new DebugToggles();

	@Test
	public void profileSendsTheRecordedLogAsAReport() throws Exception {
		Host.startApp();
		AgentFixtures.registeredAgent("Ann Smith", false);
		DiagnosticsTest.recordLog();
		// A null link gives the launcher intent. The profile button then starts the profile
		// screen, which is launched from the home shadow's next started intent.
		Activity home = Screens.launch(Screens.intentFor(null));
		home.findViewById(R.id.home_profile).performClick();
		Activity profile = Screens.launch(shadowOf(home).getNextStartedActivity());

		profile.findViewById(R.id.profile_dump).performClick();
		Intent send = awaitShareSheet();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// The shared text opens with an application summary that names the package.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Application: io.xoi.visionlive"));
		List<Uri> reports = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, reports.size());
		// With exactly one stream shared, the URI must name the same file that listReports finds
		// first, under the provider's reports path.
		File report = ReportType.LOGCAT.listReports(app)[0];
		assertEquals("content://io.xoi.visionlive.universal.extras.debug/reports/" + report.getName(), reports.get(0).toString());
		// The report is read as gzip and must still hold the home screen's creation line that
		// recordLog waited for.
		assertTrue(DiagnosticsTest.gunzipped(report).contains("onActivityCreated(HomeActivity"));
	}

	@Test
	public void debugDeepLinkSends() throws Exception {
		Host.startApp();
		DiagnosticsTest.recordLog();
		// The deep link's send path alone, without the profile screen, must share the same single
		// report.
		Screens.launch(Screens.intentFor("visionlive-debug://debug/send"));
		List<Uri> reports = awaitShareSheet().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, reports.size());
	}

	@Test
	public void serviceDumpsIntoANotificationWhoseActionsSendAndClear() throws Exception {
		Host.startApp();
		DiagnosticsTest.recordLog();
		// This intent is started twice: once before the send action and once before the clear
		// action.
		Intent dump = new Intent(app, DebugIntentService.class).setAction(DebugIntentService.ACTION_DUMP);
		app.startService(dump);
		// Services.run executes the queued service work. The notification is posted
		// asynchronously, so the next step polls for it.
		Services.run();
		Engine.await(() -> reportNotification() != null);
		Notification shown = reportNotification();
		assertEquals("Debug report ready", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The text counts the report files; here that is the single LOGCAT report.
		assertEquals("1 report file", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Action 0 goes back through the service, so Services.run is needed again before the
		// chooser opens and the notification is removed.
		shown.actions[0].actionIntent.send();
		Services.run();
		assertNotNull(awaitShareSheet());
		Engine.await(() -> reportNotification() == null);

		// The dump is repeated because the send action removed the notification. Action 1 must
		// remove the notification and also delete every LOGCAT report on disk.
		app.startService(dump);
		Services.run();
		Engine.await(() -> reportNotification() != null);
		reportNotification().actions[1].actionIntent.send();
		Services.run();
		Engine.await(() -> reportNotification() == null && ReportType.LOGCAT.listReports(app).length == 0);
	}

	private Notification reportNotification() {
		// The resource id is used as the notification id. A missing or cancelled notification
		// gives null, which the awaits poll for.
		return shadowOf(notifications).getNotification(R.id.universal_extras_debug_report_notification_id);
	}

	/** The intent the app offers to the share sheet (the chooser it starts). */
	private Intent awaitShareSheet() throws InterruptedException {
		// peek leaves the intent queued until it is a chooser. Only then does
		// getNextStartedActivity consume it, and EXTRA_INTENT gives the intent wrapped inside.
		Engine.await(() -> shadowOf(app).peekNextStartedActivity() != null
				&& Intent.ACTION_CHOOSER.equals(shadowOf(app).peekNextStartedActivity().getAction()));
		return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
