/*
 * Robolectric tests follow the pictures the other side takes during a guest's call, from the
 * uploads directory to the backend. Each test first runs picturesOfACall, which waits until every
 * picture and its metadata file lie in the uploads directory and an alarm is set. The alarm is
 * then delivered with fire, which drains the main thread and runs the services the receiver
 * started. The remaining helpers read back what the app left in the alarm manager, the
 * notification manager and the backend's records. The uploads directory is shared by all three
 * tests, and the host is stopped after each one.
 */
package io.xoi.visionlive;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.media.UploadReceiver;
import com.lanmezo.universal.media.UploaderService;
import com.lanmezo.universal.scenario.Scenario;

import app.call.Universal;
import app.media.export.MediaFiles;

import net.midanex.sdk.Rtcc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.Backend;
import host.Engine;
import host.Host;
import host.Screens;
import host.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pictures the other side takes in a call whose use case keeps them in the cloud (saved by
 * the call's SaveMediaTask) are sent as a group by UploaderService once UploadReceiver's alarm finds no call in
 * progress; a refused one is tried once more, then left to the alarm; everything pending is cleared when the agent
 * unregisters.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureUploadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Saved pictures and their metadata wait in this directory. Tests count its entries, two per
	 * picture, to see what is still pending and whether uploaded files were deleted.
	 */
	private final File uploads = MediaFiles.getUploadsDir(app);

	/**
	 * Runs after every test, so one test's alarms, services and backend records do not reach the
	 * next.
	 */
	@After
	public void stop() {
		Host.stop();
	}

	@Test
	public void theCallsPicturesAreUploadedAsOneGroupWhenTheAlarmFindsNoCall() throws Exception {
		// Two pictures leave four files in the uploads directory before the alarm is read.
		picturesOfACall(2);

		// the saved pictures set the alarm; a minute later the call is still on: it only sets itself again
		ShadowAlarmManager.ScheduledAlarm alarm = alarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// At least 59 s ahead of now. The one-second margin allows for clock movement between
		// setting the alarm and reading it, while still requiring a delay of about a minute.
		assertTrue(alarm.triggerAtTime >= SystemClock.elapsedRealtime() + 59_000);
		assertEquals(UploadReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Firing while the call is still on must start no UploaderService.
		fire(alarm);
		assertEquals(null, Services.get(UploaderService.class));

		// After the call and its scenario are idle, the next alarm starts the upload.
		hangUp();
		// The alarm is read again because the first firing set a new one.
		fire(alarm());
		UploaderService service = Services.get(UploaderService.class);
		assertNotNull("the alarm starts the uploader", service);
		// While it works, the service stays in the foreground showing the uploading title.
		assertEquals(app.getString(R.string.universal_media_uploader_notification_uploading_title), title(shadowOf(service).getLastForegroundNotification()));

		// Every check below reads what the service left once it stopped itself.
		Engine.await(() -> shadowOf(service).isStoppedBySelf());
		Backend backend = Host.backend();
		Backend.Exchange group = backend.last("POST", "v2/upload-picture-groups");
		// The group request carries a hash header whose value equals the reference given in the
		// body.
		assertEquals("Bearer 123456", group.headers.get("x-authorization-hash"));
		JsonObject created = JsonParser.parseString(group.bodyText()).getAsJsonObject().getAsJsonObject("data");
		// The count is the number of pictures the call produced, 2 here.
		assertEquals(2, created.getAsJsonObject("attributes").get("count").getAsInt());
		assertEquals("123456", created.getAsJsonObject("attributes").get("reference").getAsString());
		assertEquals("7", created.getAsJsonObject("relationships").getAsJsonObject("usecase").getAsJsonObject("data").get("id").getAsString());
		// This is the id the backend gave the stored group; every picture must point to it.
		String groupId = backend.all("v2/upload-picture-groups").get(0).get("id").getAsString();
		List<JsonObject> pictures = backend.all("v2/upload-pictures");
		assertEquals(2, pictures.size());
		// Each picture is linked to that group and marked with origin uhd. Its content is Base64
		// that must decode to a JPEG the platform can read as a bitmap.
		for (JsonObject picture : pictures) {
			assertEquals(groupId, picture.getAsJsonObject("relationships").getAsJsonObject("group").getAsJsonObject("data").get("id").getAsString());
			assertEquals("uhd", picture.getAsJsonObject("attributes").get("origin").getAsString());
			byte[] jpeg = Base64.decode(picture.getAsJsonObject("attributes").get("content").getAsString(), Base64.DEFAULT);
			assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
		}
		assertEquals("uploaded files are deleted", 0, uploads.list().length);
		// The foreground state ends, and the success notification is among those still posted.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(titles().contains(app.getString(R.string.universal_media_uploader_notification_succeeded_title)));
	}

	@Test
	public void aRefusedPictureIsTriedOnceMoreThenLeftToTheAlarm() throws Exception {
		// A single picture leaves two files.
		picturesOfACall(1);
		hangUp();
		fire(alarm());
		UploaderService service = Services.get(UploaderService.class);
		// the group is asked for with the code's hash; meanwhile an agent registers on the device with a token the
		// backend doesn't hold (yet), which the picture is sent with
		runUntil(() -> service.metadataList != null);
		AgentFixtures.storeAgent("agent-token-2");
		Backend backend = Host.backend();
		// Exactly one picture post so far. It is answered 401 because the backend holds no such
		// token yet.
		Engine.await(() -> posts(backend, "v2/upload-pictures") == 1);
		Backend.Exchange refused = backend.last("POST", "v2/upload-pictures");
		assertEquals(401, refused.status);
		assertEquals("Bearer agent-token-2", refused.headers.get("x-authorization-token"));

		// tried once more within ten seconds, then marked failed: the alarm is set again and the uploader stops
		Engine.await(() -> {
			// Half-second steps of the main looper move the retry's delay along until the service
			// stops itself.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(service).isStoppedBySelf();
		});
		// Two posts in all: the refused one and its single retry.
		assertEquals(2, posts(backend, "v2/upload-pictures"));
		assertTrue(titles().contains(app.getString(R.string.universal_media_uploader_notification_failed_title)));
		// Both files stay on disk for the next attempt.
		assertEquals(2, uploads.list().length);
		// The failure sets a new alarm, which is kept for the retry below.
		ShadowAlarmManager.ScheduledAlarm retry = alarm();

		// the alarm sends it again, to the group created before
		backend.put("v2/authorization-tokens", "agent-token-2", AgentFixtures.json("{'type':'authorization-tokens'}"));
		// The token is now known to the backend, so this firing's upload is accepted.
		fire(retry);
		UploaderService again = Services.get(UploaderService.class);
		Engine.await(() -> shadowOf(again).isStoppedBySelf());
		// This third post is accepted with 201. Group posts stay at one, so the group created in
		// the first run is reused.
		assertEquals(3, posts(backend, "v2/upload-pictures"));
		assertEquals(201, backend.last("POST", "v2/upload-pictures").status);
		assertEquals(1, posts(backend, "v2/upload-picture-groups"));
		assertEquals(0, uploads.list().length);
	}

	@Test
	public void pendingUploadsAreClearedWhenTheAgentUnregisters() throws Exception {
		picturesOfACall(2);
		// An agent is registered on top of the call's pending pictures, so the profile screen
		// offers unregistering.
		AgentFixtures.registeredAgent("Agent Smith", false);
		ProfileActivity profile = (ProfileActivity) Screens.launch(Screens.intentFor(ProfileActivity.class.getName()));
		profile.findViewById(R.id.profile_unregister).performClick();
		// The pending uploads sit under this directory in the app's files. The test waits for the
		// whole directory to disappear.
		File pictures = new File(app.getFilesDir(), "universal/pictures");
		Engine.await(() -> !pictures.exists());
		// Unregistering also deletes the agent's authorization token on the backend. The pattern
		// accepts any token id.
		assertNotNull(Host.backend().last("DELETE", "v2/authorization-tokens/.*"));
	}

	/** A guest's call whose use case keeps its pictures in the cloud: the other side takes this many, each saved for the upload. */
	private void picturesOfACall(int count) throws Exception {
		MediaExportTest.callKeepingPictures("cloud");
		// Each taken picture saves a picture file plus a metadata file, hence the wait for 2 *
		// count entries, e.g. 4 for two pictures.
		for (int i = 0; i < count; i++) {
			MediaExportTest.pictureTaken();
		}
		// each picture with its metadata, and the alarm that the saving (on the main thread, once written) sets
		Engine.await(() -> uploads.list().length == 2 * count
				&& shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm() != null);
	}

	/** The other side ends the call, and the guest's scenario ends with it. */
	private static void hangUp() {
		Engine.hangUp();
		// The uploader waits for no call in progress, so both the SDK's call and the scenario
		// manager must be idle before the next alarm is fired.
		Engine.await(() -> Rtcc.instance().call().call == null && Universal.instance.scenarioManager.getStatus() == Scenario.State.IDLE);
	}

	/**
	 * Returns the next scheduled alarm and fails the test if none is set. Tests call it again
	 * after each firing to get the alarm set since.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertNotNull("an alarm is set", alarm);
		return alarm;
	}

	/** The alarm goes off: its broadcast reaches the receiver, and the services it starts run. */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
		// The main-thread work of the broadcast is drained first, then the services it started are
		// run.
		Screens.idle();
		Services.run();
	}

	/** Runs what the main looper has to do one task at a time, until the condition holds and no further (at most 30 s). */
	private static void runUntil(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The deadline is taken from the monotonic clock. The assertion inside the loop fails the
		// test once it has passed.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (!condition.getAsBoolean()) {
			assertTrue("Waited 30 s for a condition that never held", System.nanoTime() < end);
			// With nothing queued on the looper, the condition can only change through other
			// threads, so the loop sleeps briefly instead of spinning.
			if (main.isIdle()) {
				Thread.sleep(10);
			} else {
				// Running one task at a time keeps the loop from going past the first task after
				// which the condition holds.
				main.runOneTask();
			}
		}
	}

	/** How many POST requests the backend received at paths that match this pattern. */
	static int posts(Backend backend, String pathPattern) {
		int n = 0;
		for (Backend.Exchange exchange : backend.requests()) {
			// The whole path must match the regular expression, so a dot in the pattern matches
			// any character.
			if (exchange.method.equals("POST") && exchange.path.matches(pathPattern)) {
				n++;
			}
		}
		return n;
	}

	/** The title a notification shows. */
	static String title(Notification notification) {
		CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
		// A notification without a title yields null rather than throwing.
		return title == null ? null : title.toString();
	}

	/**
	 * Collects the titles of every notification the manager holds. Tests only check whether a
	 * title is among them.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			titles.add(title(notification));
		}
		return titles;
	}
}
