/*
 * Exercises the diagnostics that the debug deep link's set path switches on. The logcat recorder
 * writes its current file, then removes it when turned off. The crash handler posts a report
 * notification and then passes the throwable on to the previous default handler. An ended call
 * dumps the engine's media stats into a gzip report. recordLog, gunzipped and text are shared with
 * DebugReportTest. The DebugToggles rule turns every toggle off and restores the platform handler
 * after each test.
 */
package io.xoi.visionlive;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.midanex.sdk.Call;
import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;

import app.diagnostics.LogcatRecorder;
import app.diagnostics.ReportType;
import host.Engine;
import host.Host;
import host.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final DebugToggles debug = new DebugToggles();

	@Test
	public void logcatRecorderRecordsWhatTheAppLogsStopsAndClears() throws Exception {
		Host.startApp();
		// recordLog returns only once the file holds the home screen's creation line.
		File current = recordLog();

		Screens.launch(Screens.intentFor("visionlive-debug://debug/set?logcatRecorder=false"));
		// Turning the recorder off clears runningInstance at once, but the file is deleted later,
		// so its removal is polled.
		assertNull(LogcatRecorder.runningInstance.get());
		Engine.await(() -> !current.exists());
	}

	@Test
	public void uncaughtCrashIsReportedThenHandedOn() throws Exception {
		Host.startApp();
		List<Throwable> handedOn = new ArrayList<>();
		// This handler is installed before the link enables the app's own handler, so it becomes
		// the one the app hands crashes on to. The list collects what arrives.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		Screens.launch(Screens.intentFor("visionlive-debug://debug/set?uncaughtExceptionHandler=true"));
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		// Both handlers run on the worker thread before it dies, so join guarantees the
		// notification and the list are filled before the asserts.
		worker.start();
		worker.join();

		Notification report = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.universal_extras_debug_report_notification_id);
		// The title names the crashing thread, and the text is the throwable's toString.
		assertEquals("Crash in thread worker", report.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("java.lang.IllegalStateException: boom", report.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("boom", handedOn.get(0).getMessage());
	}

	@Test
	public void endedCallDumpsTheEnginesMediaStats() throws Exception {
		Host.startApp();
		Screens.launch(Screens.intentFor("visionlive-debug://debug/set?mediaStats=true"));
		// call_distribution 0 routes the call through the ACD queue, which guestWaitsInQueue and
		// acdReady then follow.
		InCall.putReference("", ",'call_distribution':0", "", "", "", "");
		InCall.guestWaitsInQueue();
		Engine.acdReady(InCall.AGENT_UID, "Agent");
		Engine.await(() -> Rtcc.instance().call().call != null && Rtcc.instance().call().call.status == Call.CallStatus.ACTIVE);
		// With the call active, no media report exists yet: the dump happens only at hang-up.
		assertEquals(0, ReportType.MEDIA.listReports(app).length);

		Engine.hangUp();
		// The wait is for one report that also reads as complete gzip; gunzipped gives null while
		// the file is partial.
		Engine.await(() -> ReportType.MEDIA.listReports(app).length == 1 && gunzipped(ReportType.MEDIA.listReports(app)[0]) != null);
		List<String> dumped = Arrays.asList(gunzipped(ReportType.MEDIA.listReports(app)[0]).split("\n"));
		// the engine's stats at the call's end: its answer now holds them all (the disconnect's calls may come after)
		List<String> stats = Arrays.asList(StandardCharsets.UTF_8.decode(Jni.nDumpStats()).toString().split("\n"));
		// Every dumped line must appear in the engine's answer; extra lines in the answer are
		// allowed.
		assertTrue(stats.containsAll(dumped));
	}

	/**
	 * The logcat recorder, turned on by the debug deep link, records what the app logs (the home screen it opens):
	 * the file it records into.
	 */
	static File recordLog() throws Exception {
		// The path is taken before the recorder starts, so the caller knows which file to watch
		// and later delete.
		File current = ReportType.LOGCAT.getCurrentFile(RuntimeEnvironment.getApplication());
		// One link sets INFO verbosity and starts the recorder. Launching home afterwards produces
		// the lifecycle line that the wait looks for.
		Screens.launch(Screens.intentFor("visionlive-debug://debug/set?loggerVerbosity=INFO&logcatRecorder=true"));
		Screens.launch(Screens.intentFor(null));
		// text gives an empty string while the file is absent, so the poll keeps going until the
		// file exists and holds the line.
		Engine.await(() -> text(current).contains("onActivityCreated(HomeActivity"));
		return current;
	}

	/** The text of a complete gzip file, or null while it is being written. */
	static String gunzipped(File file) {
		// A truncated stream ends in EOFException and a missing file in FileNotFoundException.
		// Both are IOExceptions, so both give null.
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	static String text(File file) {
		try {
			// Read with the platform's default charset. Any read failure fails the test instead of
			// being retried.
			return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
