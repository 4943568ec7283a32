package io.xoi.visionlive;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.UploadReceiver;
import com.lanmezo.universal.media.UploaderService;

import app.media.export.DeleteFilesTask;
import app.media.export.MediaFiles;
import app.media.export.SaveMediaTask;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import app.call2.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
 * Issue 14, jobs 2 and 3: the pictures a call keeps for upload (saved as the call's picture capture saves them, with
 * SaveMediaTask and the call's metadata) are sent as a group by UploaderService once the alarm finds no call in
 * progress; a failed one is retried, then left to the alarm; UHD pictures are deleted on request, and everything
 * pending is cleared when the agent unregisters.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureUploadTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		Host.stop();
	}

	@Test
	public void theCallsPicturesAreUploadedAsOneGroupWhenTheAlarmFindsNoCall() throws Exception {
		Backend backend = Host.startApp();
		Call call = callInProgress();
		save(picture("pic-1", null));
		save(picture("pic-2", null));
		File uploads = MediaFiles.getUploadsDir(app);
		assertEquals(4, uploads.list().length);

		// the saved pictures set the alarm; a minute later the call is still on: it only sets itself again
		ShadowAlarmManager.ScheduledAlarm alarm = alarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= SystemClock.elapsedRealtime() + 59_000);
		assertEquals(UploadReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		fire(alarm);
		assertEquals(null, Services.get(UploaderService.class));

		call.hangup();
		Engine.await(() -> Rtcc.instance().call().call == null);
		fire(alarm());
		UploaderService service = Services.get(UploaderService.class);
		assertNotNull("the alarm starts the uploader", service);
		assertEquals(getString(R.string.universal_media_uploader_notification_uploading_title), title(shadowOf(service).getLastForegroundNotification()));

		Engine.await(() -> shadowOf(service).isStoppedBySelf());
		Backend.Exchange group = backend.last("POST", "v2/upload-picture-groups");
		assertEquals("Bearer REF-1", group.headers.get("x-authorization-hash"));
		JsonObject created = data(group);
		assertEquals(2, created.getAsJsonObject("attributes").get("count").getAsInt());
		assertEquals("case-1", created.getAsJsonObject("attributes").get("case-id").getAsString());
		assertEquals("12", created.getAsJsonObject("relationships").getAsJsonObject("usecase").getAsJsonObject("data").get("id").getAsString());
		String groupId = backend.all("v2/upload-picture-groups").get(0).get("id").getAsString();
		List<JsonObject> pictures = backend.all("v2/upload-pictures");
		assertEquals(2, pictures.size());
		for (JsonObject picture : pictures) {
			assertEquals(groupId, picture.getAsJsonObject("relationships").getAsJsonObject("group").getAsJsonObject("data").get("id").getAsString());
			assertEquals("uhd", picture.getAsJsonObject("attributes").get("origin").getAsString());
			byte[] jpeg = Base64.decode(picture.getAsJsonObject("attributes").get("content").getAsString(), Base64.DEFAULT);
			assertEquals(64, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		}
		assertEquals("uploaded files are deleted", 0, uploads.list().length);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(titles().contains(getString(R.string.universal_media_uploader_notification_succeeded_title)));
	}

	@Test
	public void aRefusedUploadIsTriedOnceMoreThenLeftToTheAlarm() throws Exception {
		Backend backend = Host.startApp();
		// an agent whose token the backend doesn't hold (yet); the picture's group was created by an earlier run
		AgentFixtures.storeAgent("agent-token-2");
		save(picture("pic-1", "g-7"));
		fire(alarm());
		UploaderService service = Services.get(UploaderService.class);
		Engine.await(() -> uploads(backend) == 1);
		Backend.Exchange refused = backend.last("POST", "v2/upload-pictures");
		assertEquals(401, refused.status);
		assertEquals("Bearer agent-token-2", refused.headers.get("x-authorization-token"));

		// tried once more within ten seconds, then marked failed: the alarm is set again and the uploader stops
		Engine.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(service).isStoppedBySelf();
		});
		assertEquals(2, uploads(backend));
		assertTrue(titles().contains(getString(R.string.universal_media_uploader_notification_failed_title)));
		assertEquals(2, MediaFiles.getUploadsDir(app).list().length);

		backend.put("v2/authorization-tokens", "agent-token-2", AgentFixtures.json("{'type':'authorization-tokens'}"));
		fire(alarm());
		UploaderService again = Services.get(UploaderService.class);
		Engine.await(() -> shadowOf(again).isStoppedBySelf());
		assertEquals(3, uploads(backend));
		assertEquals(201, backend.last("POST", "v2/upload-pictures").status);
		assertEquals(0, MediaFiles.getUploadsDir(app).list().length);
	}

	@Test
	public void uhdPicturesAreDeletedOnRequestAndPendingUploadsAtLogout() throws Exception {
		Backend backend = Host.startApp();
		AgentFixtures.registeredAgent("Agent Smith", false);
		callInProgress();
		save(picture("uhd-1", null));
		save(picture("uhd-2", null));
		File uploads = MediaFiles.getUploadsDir(app);

		// the other side asks to delete the high-resolution picture uhd-1; the answer names what was deleted
		DeleteFilesTask delete = new DeleteFilesTask(app, Arrays.asList("uhd-1", "uhd-9"), null);
		delete.execute();
		Engine.await(() -> !Engine.received().isEmpty());
		assertEquals(Arrays.asList("uhd-2.jpg", "uhd-2.meta"), sorted(uploads.list()));
		assertEquals("RTCC_UHD_DELETED" + "[\"uhd-1\"]", Engine.received().get(0).text());

		ProfileActivity profile = (ProfileActivity) Screens.launch(Screens.intentFor(ProfileActivity.class.getName()));
		profile.findViewById(R.id.profile_unregister).performClick();
		File pictures = new File(app.getFilesDir(), "universal/pictures");
		Engine.await(() -> !pictures.exists());
		assertNotNull(backend.last("DELETE", "v2/authorization-tokens/.*"));
	}

	/** A call of the engine, taken and active (the call screen's part is left out: the pictures are saved as it does). */
	private static Call callInProgress() {
		Rtcc rtcc = Rtcc.instance();
		User.InternalUser.InternalUserBuilder user = new User.InternalUser.InternalUserBuilder("app1", "token-1");
		user.displayName = "Agent";
		rtcc.connect(user);
		Engine.await(() -> rtcc.status() == Rtcc.Status.CONNECTED && rtcc.user() != null);
		Engine.ring("Guest");
		Engine.await(() -> rtcc.call().call != null && rtcc.call().call.status == Call.CallStatus.RINGING);
		Call call = rtcc.call().call;
		call.start();
		Engine.await(() -> call.status == Call.CallStatus.ACTIVE);
		return call;
	}

	/** A picture of the call, with the metadata the call's capture gives it (use case 12 keeps pictures in the cloud). */
	private static Metadata picture(String name, String cloudGroup) {
		Usecase.SavePicture savePicture = new Usecase.SavePicture();
		savePicture.media = Usecase.SavePicture.Media.CLOUD;
		Metadata metadata = new Metadata(12, name, System.currentTimeMillis(), 5000, "REF-1", "case-1", Metadata.Origin.UHD,
				48.85, 2.35, null, "prod", "call-group", Metadata.storageFor(savePicture), Metadata.Extension.JPG);
		metadata.cloudGroup = cloudGroup;
		return metadata;
	}

	private void save(Metadata metadata) {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		SaveMediaTask task = new SaveMediaTask(app, bitmap, metadata);
		task.execute();
		Engine.await(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}

	private ShadowAlarmManager.ScheduledAlarm alarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertNotNull("an alarm is set", alarm);
		return alarm;
	}

	/** The alarm goes off: its broadcast reaches the receiver, and the services it starts run. */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
		Screens.idle();
		Services.run();
	}

	private static int uploads(Backend backend) {
		int n = 0;
		for (Backend.Exchange exchange : backend.requests()) {
			if (exchange.method.equals("POST") && exchange.path.equals("v2/upload-pictures")) {
				n++;
			}
		}
		return n;
	}

	private static JsonObject data(Backend.Exchange exchange) {
		return JsonParser.parseString(exchange.bodyText()).getAsJsonObject().getAsJsonObject("data");
	}

	private String getString(int id) {
		return app.getString(id);
	}

	private static String title(Notification notification) {
		CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
		return title == null ? null : title.toString();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			titles.add(title(notification));
		}
		return titles;
	}

	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}
}
