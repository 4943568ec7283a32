/*
 * Drives the offline media flow from a push to a finished upload. startUpload links an offline
 * media use case to a registered agent, sends the upload_file push, opens its notification, fills
 * in the screen and starts OfflineMediaService. The tests then watch the service's foreground
 * notification and the backend's recorded exchanges. Notification actions are pressed with tap,
 * which delivers the action's broadcast straight to its receiver and runs the services it starts.
 * Host.stop clears the host after each test.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.media.offline.OfflineMediaService;

import io.xoi.visionlive.offline.OfflineMediaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Backend;
import host.Host;
import host.Push;
import host.Screens;
import host.Services;

import static host.Engine.await;
import static io.xoi.visionlive.AgentFixtures.json;
import static io.xoi.visionlive.PictureUploadTest.posts;
import static io.xoi.visionlive.PictureUploadTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload_file push opens the offline media screen; the agent picks a use case, fills in its
 * reference, chooses files, and OfflineMediaService opens an offline media session and uploads each file to the URL
 * the session names, with a progress notification whose actions pause, resume and cancel the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMediaTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by startUpload; tests read the session and file exchanges from it.
	 */
	private Backend backend;

	@After
	public void stop() {
		Host.stop();
	}

	@Test
	public void thePushedRequestUploadsTheChosenFilesToTheSessionsUrl() throws Exception {
		OfflineMediaService service = startUpload();
		Notification progress = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.universal_offline_media_uploader_notification_uploading_title), title(progress));
		assertEquals(app.getString(R.string.universal_offline_media_pause_action), progress.actions[0].title.toString());
		assertEquals(app.getString(R.string.universal_offline_media_cancel_action), progress.actions[1].title.toString());
		// The service stops itself only once the upload ends, so the backend records below are
		// complete.
		await(() -> shadowOf(service).isStoppedBySelf());

		Backend.Exchange opened = backend.last("POST", "v3/offlineMediaSessions");
		// Opening the session uses the agent's token; the file uploads below use the session id as
		// a bearer token instead.
		assertEquals("Token " + AgentFixtures.TOKEN, opened.headers.get("authorization"));
		JsonObject session = JsonParser.parseString(opened.bodyText()).getAsJsonObject().getAsJsonObject("data");
		assertEquals("M-42", session.getAsJsonObject("attributes").get("reference").getAsString());
		// filesCount is the number of files chosen, 2 here.
		assertEquals(2, session.getAsJsonObject("attributes").get("filesCount").getAsInt());
		assertEquals("om-1", session.getAsJsonObject("relationships").getAsJsonObject("usecase").getAsJsonObject("data").get("id").getAsString());
		String sessionId = backend.all("v3/offlineMediaSessions").get(0).get("id").getAsString();
		List<JsonObject> files = backend.all("v3/offlineMediaSessions/" + sessionId + "/files");
		assertEquals(2, files.size());
		// Files go as multipart parts named by their 1-based position in the selection, meter.jpg
		// first.
		assertEquals("1", files.get(0).getAsJsonObject("parts").get("name").getAsString());
		assertEquals("meter.jpg", files.get(0).getAsJsonObject("parts").getAsJsonObject("file").get("filename").getAsString());
		assertEquals("image/jpeg", files.get(0).getAsJsonObject("parts").getAsJsonObject("file").get("content-type").getAsString());
		assertEquals("2", files.get(1).getAsJsonObject("parts").get("name").getAsString());
		assertEquals("notes.txt", files.get(1).getAsJsonObject("parts").getAsJsonObject("file").get("filename").getAsString());
		// 5 is the byte length of "notes", the text file's whole content.
		assertEquals(5, files.get(1).getAsJsonObject("parts").getAsJsonObject("file").get("size").getAsInt());
		assertEquals("Bearer " + sessionId, backend.last("POST", "v3/offlineMediaSessions/.*/files").headers.get("authorization"));
		// With the upload done the service leaves the foreground and its notification is removed.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("the progress notification is gone", null, notification());
	}

	@Test
	public void pausedTheUploadWaitsForResume() throws Exception {
		OfflineMediaService service = startUpload();
		// paused before the session is open: no file is sent, the notification offers to resume
		tap(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent);
		// The pausing title shows right after the tap; the paused title follows later, which the
		// await waits for.
		assertEquals(app.getString(R.string.universal_offline_media_uploader_notification_pausing_title), title(notification()));
		await(() -> app.getString(R.string.universal_offline_media_uploader_notification_paused_title).equals(title(notification())));
		// No file is posted while paused.
		assertEquals(0, posts(backend, ".*/files"));
		Notification paused = notification();
		// In the paused notification the first action is Resume, in place of Pause.
		assertEquals(app.getString(R.string.universal_offline_media_resume_action), paused.actions[0].title.toString());

		tap(paused.actions[0].actionIntent);
		await(() -> shadowOf(service).isStoppedBySelf());
		// Resuming sends both files, once each.
		assertEquals(2, posts(backend, ".*/files"));
	}

	@Test
	public void cancelledTheUploadStops() throws Exception {
		OfflineMediaService service = startUpload();
		// Pause first, so the cancel is taken from the paused notification, whose second action is
		// Cancel.
		tap(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent);
		await(() -> app.getString(R.string.universal_offline_media_uploader_notification_paused_title).equals(title(notification())));
		tap(notification().actions[1].actionIntent);
		// Cancel stops the service at once, before any idle run.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Running pending work after the cancel still posts no file.
		Screens.idle();
		assertEquals(0, posts(backend, ".*/files"));

		// the system restarts the killed service with no intent: it stops
		OfflineMediaService restarted = Robolectric.setupService(OfflineMediaService.class);
		// A null intent with startId 2 is how a system restart arrives; the service answers
		// START_NOT_STICKY and stops itself.
		assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 2));
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}

	/**
	 * A registered agent with an offline media use case gets the upload_file push, opens it, picks the use case,
	 * types the reference, chooses two files and sends them; the service it starts is running.
	 */
	private OfflineMediaService startUpload() throws Exception {
		backend = Host.startApp();
		AgentFixtures.registeredAgent("Agent Smith", false);
		// reference-mandatory true makes send refuse an empty reference; object-id-visible false
		// hides the object id field.
		backend.put("v2/offline-media-usecases", "om-1", json("{'type':'offline-media-usecases','attributes':{'name':'Meter reading',"
				+ "'reference-visible':true,'reference-mandatory':true,'reference-label':'Meter number','object-id-visible':false}}"));
		// The use case is linked into the agent's identity relationships and the identity is
		// fetched again, so the app knows it.
		JsonObject identity = backend.get("v2/identity", "agent-1");
		JsonArray usecases = new JsonArray();
		usecases.add(json("{'type':'offline-media-usecases','id':'om-1'}"));
		JsonObject relation = new JsonObject();
		relation.add("data", usecases);
		identity.getAsJsonObject("relationships").add("offline-media-usecases", relation);
		backend.put("v2/identity", "agent-1", identity);
		AgentFixtures.fetchIdentity();

		Map<String, String> push = new HashMap<>();
		push.put("feature", "upload_file");
		push.put("title", "Files requested");
		push.put("text", "Upload the meter pictures");
		Push.send(push);
		// The push notification is found under the id given by the default high-priority channel's
		// string resource.
		Notification pushed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.universal_default_high_notification_channel_id);
		Intent opened = shadowOf(pushed.contentIntent).getSavedIntent();
		OfflineMediaActivity screen = (OfflineMediaActivity) Screens.launch(opened);
		assertTrue(Screens.visibleTexts(screen).contains("Meter reading"));
		assertTrue(Screens.visibleTexts(screen).contains("Meter number"));
		assertEquals(View.GONE, screen.findViewById(R.id.offline_media_object_id).getVisibility());

		screen.findViewById(R.id.offline_media_choose).performClick();
		// Choosing files starts a get-content picker for a result; its answer below carries both
		// files as ClipData items.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		ClipData chosen = ClipData.newRawUri("files", Uri.fromFile(file("meter.jpg", true)));
		chosen.addItem(new ClipData.Item(Uri.fromFile(file("notes.txt", false))));
		Intent result = new Intent();
		result.setClipData(chosen);
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result);
		assertTrue(Screens.visibleTexts(screen).contains("2 files"));

		// the reference this use case makes mandatory
		screen.findViewById(R.id.offline_media_send).performClick();
		// Without the reference, send starts no service.
		assertEquals(null, shadowOf(app).peekNextStartedService());
		((EditText) screen.findViewById(R.id.offline_media_reference)).setText("M-42");
		screen.findViewById(R.id.offline_media_send).performClick();
		// A valid send closes the screen; Services.run then starts the queued service.
		assertTrue(screen.isFinishing());
		Services.run();
		OfflineMediaService service = Services.get(OfflineMediaService.class);
		assertNotNull(service);
		return service;
	}

	private File file(String name, boolean picture) throws Exception {
		File file = new File(app.getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			if (picture) {
				// A 32 by 32 bitmap compressed as JPEG at quality 90 gives a small readable
				// picture.
				Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			} else {
				out.write("notes".getBytes());
			}
		}
		return file;
	}

	/** A tap on a notification action: its broadcast reaches the receiver it names, and the services it starts run. */
	private void tap(PendingIntent action) throws Exception {
		// The PendingIntent is not fired; its saved intent names the receiver class, which is
		// built by its no-argument constructor and called directly.
		Intent intent = shadowOf(action).getSavedIntent();
		((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, intent);
		Services.run();
	}

	/** The offline uploader's notification, as shown now (it has one id). */
	private Notification notification() {
		// The uploader uses its channel id's string resource as the notification id, so this
		// returns the current notification or null.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.universal_offline_media_uploader_notification_channel_id);
	}
}
