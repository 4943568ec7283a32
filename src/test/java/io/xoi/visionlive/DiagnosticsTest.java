package io.xoi.visionlive;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.diagnostics.LogcatRecorder;
import app.diagnostics.ReportType;
import host.Host;
import host.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Thread.UncaughtExceptionHandler platformHandler;

	@Before
	public void keepPlatformHandler() {
		platformHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void stop() throws Exception {
		Screens.launch(Screens.intentFor("visionlive-debug://debug/set?logcatRecorder=false&uncaughtExceptionHandler=false"));
		Thread.setDefaultUncaughtExceptionHandler(platformHandler);
		Host.stop();
	}

	@Test
	public void logcatRecorderRecordsWhatTheAppLogsStopsAndClears() throws Exception {
		Host.startApp();
		File current = ReportType.LOGCAT.getCurrentFile(app);
		Screens.launch(Screens.intentFor("visionlive-debug://debug/set?loggerVerbosity=INFO&logcatRecorder=true"));
		Screens.launch(Screens.intentFor(null));
		AgentFixtures.await(() -> text(current).contains("onActivityCreated(HomeActivity"));

		Screens.launch(Screens.intentFor("visionlive-debug://debug/set?logcatRecorder=false"));
		assertNull(LogcatRecorder.runningInstance.get());
		AgentFixtures.await(() -> !current.exists());
	}

	@Test
	public void uncaughtCrashIsReportedThenHandedOn() throws Exception {
		Host.startApp();
		List<Throwable> handedOn = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		Screens.launch(Screens.intentFor("visionlive-debug://debug/set?uncaughtExceptionHandler=true"));
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		worker.start();
		worker.join();

		Notification report = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.universal_extras_debug_report_notification_id);
		assertEquals("Crash in thread worker", report.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("java.lang.IllegalStateException: boom", report.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("boom", handedOn.get(0).getMessage());
	}

	static String text(File file) {
		try {
			return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
