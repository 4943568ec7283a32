/*
 * Robolectric tests send the backend's push payloads as string maps through Push.send, then check
 * notifications, stored agent preferences, open screens and backend records. Most tests first set
 * up an agent holding code 123456 for use case 7 through InCall.agentWithCode. Guest-ready pushes
 * only act when their pincode and use case match that stored code, and case report cr-1 on the
 * backend records how the agent answered. The helpers at the end read the backend's requests and
 * records, the preferences and the notification manager. The app is started before each test and
 * stopped after it.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.UniversalAgentCallPendingActivity;
import com.lanmezo.universal.scenario.Scenario;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.agent.api.AgentManager;
import app.call.Universal;
import app.permission.Permissions;
import host.Backend;
import host.Engine;
import host.Host;
import host.Push;
import host.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The backend's push messages, delivered by the host to FcmListenerService. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
	/** The use case 7 of the agent's code: its calls go to the agent who created the code. */
	private static final String USECASE = "{'name':'Support','call-distribution':'code','guest':{}}";
	/**
	 * Its pincode and use case match the code that InCall.agentWithCode sets up. guest-1 is the
	 * uid the decline is sent to, and cr-1 is the case report whose state the tests read.
	 */
	private static final String GUEST_READY = "{\"pincode\":\"123456\",\"usecase\":7,\"rtcc-token\":\"rt\",\"guest-uid\":\"guest-1\",\"case-report-id\":\"cr-1\"}";

	private Backend backend;
	private Application app;

	@Before
	public void startApp() throws Exception {
		// Each test inspects the backend returned here.
		backend = Host.startApp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopApp() {
		Host.stop();
	}

	@Test
	public void featurePushShowsNotificationOpeningItsTarget() throws Exception {
		// A feature push carries its title, text and session as flat strings.
		Push.send(map("feature", "upload_file", "title", "Upload", "text", "Files are waiting", "session", "s-9"));

		Notification notification = notifications().getAllNotifications().get(0);
		assertEquals("Upload", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Files are waiting", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping opens the offline media screen, with the feature's string resource as the
		// intent's action.
		Intent target = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("io.xoi.visionlive.offline.OfflineMediaActivity", target.getComponent().getClassName());
		assertEquals(app.getString(R.string.universal_feature_offline), target.getAction());
		// The data extra is the push as JSON: feature and session are kept, but the title is only
		// shown by the notification.
		JsonObject data = JsonParser.parseString(target.getStringExtra("data")).getAsJsonObject();
		assertEquals("upload_file", data.get("feature").getAsString());
		assertEquals("s-9", data.get("session").getAsString());
		assertFalse(data.has("title"));
		// A non-null resolution means the manifest declares the target activity.
		assertNotNull("the tap opens an activity of the app", app.getPackageManager().resolveActivity(target, 0));
	}

	@Test
	public void guestReadyAsksTheAgentWhoAcceptsAndTheCallScenarioStarts() throws Exception {
		InCall.agentWithCode(USECASE, "");

		Push.send(map("guest-ready", GUEST_READY));

		// The push alone moves the case report to received-notification, before the agent does
		// anything.
		assertEquals("received-notification", caseReportState());
		// The notification's tag joins pincode and use case with an underscore, and its id is the
		// guest-ready one.
		Notification notification = notifications().getNotification("123456_7", R.id.universal_notification_guest_ready_id);
		assertNotNull(notification);
		// There are two actions; the decline test sends the second.
		assertEquals(2, notification.actions.length);
		notification.contentIntent.send();
		// The prompt is built from the intent that the tap started.
		Activity prompt = Screens.launch(shadowOf(app).getNextStartedActivity());
		assertTrue(prompt instanceof UniversalAgentCallPendingActivity);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work started by accepting finish before the checks.
		Push.settle();

		assertTrue(prompt.isFinishing());
		assertNotNull("the call scenario's first step fetches the use case", backend.last("GET", "v2/usecases/7"));
		assertEquals("call-accepted", caseReportState());
		// Answering removes the guest-ready notification.
		assertNull(notifications().getNotification("123456_7", R.id.universal_notification_guest_ready_id));
	}

	/**
	 * The agent, who granted the permissions before, declines: the scenario connects the engine only to send the guest
	 * the decline, and calls no one.
	 */
	@Test
	public void guestReadyDeclinedFromTheNotificationTellsTheGuest() throws Exception {
		InCall.agentWithCode(USECASE, "");
		// Grants everything Permissions lists as required, so the decline path runs with every
		// permission already held.
		shadowOf(app).grantPermissions(Permissions.getRequiredPermissions(app));
		Push.send(map("guest-ready", GUEST_READY));
		Notification notification = notifications().getNotification("123456_7", R.id.universal_notification_guest_ready_id);
		notification.contentIntent.send();
		Activity prompt = Screens.launch(shadowOf(app).getNextStartedActivity());

		// The decline action is sent while the prompt is still open.
		notification.actions[1].actionIntent.send();
		Push.settle();

		assertTrue("the open prompt closes", prompt.isFinishing());
		assertNotNull("the scenario that tells the guest starts", backend.last("GET", "v2/usecases/7"));
		assertEquals("call-declined", caseReportState());
		assertNull(notifications().getNotification("123456_7", R.id.universal_notification_guest_ready_id));
		// The decline reaches the guest as the in-band text @M2M_DECLINE@, addressed to the uid
		// from the push.
		Engine.await(() -> !InCall.sent("@M2M_DECLINE@").isEmpty());
		Engine.Message decline = Engine.received().get(0);
		assertEquals("guest-1", decline.uid);
		assertEquals("@M2M_DECLINE@", decline.text());
		// The scenario goes back to IDLE after telling the guest, with no call created.
		Engine.await(() -> Universal.instance.scenarioManager.getStatus() == Scenario.State.IDLE);
		assertTrue("the guest is not called", Engine.calls("nCreateCall").isEmpty());
	}

	@Test
	public void guestReadyPromptTimesOutAfterOneMinute() throws Exception {
		InCall.agentWithCode(USECASE, "");
		Push.send(map("guest-ready", GUEST_READY));
		Notification notification = notifications().getNotification("123456_7", R.id.universal_notification_guest_ready_id);
		notification.contentIntent.send();
		Activity prompt = Screens.launch(shadowOf(app).getNextStartedActivity());

		// After 59 s the prompt is still open; the next second reaches the one-minute limit.
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertFalse(prompt.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertTrue(prompt.isFinishing());
		assertEquals("Call request time out. Please try again later.", ShadowToast.getTextOfLatestToast());
		// The timeout leaves no scenario behind and removes the notification.
		assertNull(Universal.instance.scenarioManager.scenario);
		assertNull(notifications().getNotification("123456_7", R.id.universal_notification_guest_ready_id));
	}

	/** The session screen shows while the agent registers and the backend creates its code (the pincode-created push). */
	@Test
	public void codeCreatedIsFetchedStoredAndShown() throws Exception {
		// The session screen is opened first, so it is showing when the code arrives.
		Activity session = Screens.launch(new Intent(app, SessionActivity.class));

		InCall.agentWithCode(USECASE, "");

		// Creating the code makes the app fetch it from the backend by its pincode, and the stored
		// code keeps the use case and case report.
		assertNotNull(backend.last("GET", "v2/pincodes/123456"));
		Code code = preferences().getCode();
		assertEquals("7", code.usecaseId);
		assertEquals("cr-1", code.caseReportId);
		assertTrue(Screens.visibleTexts(session).contains("123456"));
	}

	@Test
	public void codeResentIsMarkedAndDestroyedCodeIsDropped() throws Exception {
		InCall.agentWithCode(USECASE, "");

		// A resent push for the stored id sets the code's resent flag.
		Push.send(map("pincode-resent", "{\"id\":\"123456\"}"));
		assertTrue(preferences().getCode().resent);

		Activity session = Screens.launch(new Intent(app, SessionActivity.class));
		Push.send(map("pincode-destroyed", "{\"id\":\"654321\"}"));
		assertNotNull("another code's end leaves this one", preferences().getCode());
		// Destroying the stored id clears the code, and the open session screen switches to the
		// no-code text.
		Push.send(map("pincode-destroyed", "{\"id\":\"123456\"}"));
		assertNull(preferences().getCode());
		assertTrue(Screens.visibleTexts(session).contains(app.getString(R.string.session_no_code)));
	}

	@Test
	public void agentUnregisteredClearsTheMatchingAgentOnly() throws Exception {
		InCall.agentWithCode(USECASE, "");

		// Only a push naming the stored agent's own token clears the agent, and clearing it also
		// drops the code.
		Push.send(map("agent-unregistered", "{\"authorization-token\":\"another-agent\"}"));
		assertNotNull(preferences().getAgent());

		Push.send(map("agent-unregistered", "{\"authorization-token\":\"" + AgentFixtures.TOKEN + "\"}"));
		assertNull(preferences().getAgent());
		assertNull(preferences().getCode());
	}

	@Test
	public void pingAndTestShowANotification() throws Exception {
		AgentFixtures.registeredAgent("Ann Agent", false);

		Push.send(map("ping", "{\"title\":\"Ping\",\"text\":\"pong\"}"));
		// Ping and test pushes share one notification id, so the test push replaces the ping. The
		// test push reads its body from content where ping uses text.
		Notification ping = notifications().getNotification(null, R.id.universal_notification_ping_id);
		assertEquals("Ping", ping.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("pong", ping.extras.getString(Notification.EXTRA_TEXT));

		Push.send(map("test", "{\"title\":\"Test\",\"content\":\"from the console\"}"));
		Notification test = notifications().getNotification(null, R.id.universal_notification_ping_id);
		assertEquals("Test", test.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("from the console", test.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void newPushTokenIsStoredAndSentToTheBackend() throws Exception {
		// The agent starts with old-token, so the new token differs and has to be sent.
		AgentFixtures.registeredAgent("Ann Agent", false, "old-token");

		String token = Push.newToken();

		// The FCM manager holds the token at once, while the agent's stored copy is awaited.
		assertEquals(token, Universal.instance.fcmManager.getToken());
		Engine.await(() -> token.equals(preferences().getAgent().getFcmToken()));
		// The PATCH body holds the token under data.attributes.fcm-token, and the backend's
		// identity agent-1 now has it.
		JsonObject sent = JsonParser.parseString(backend.last("PATCH", "v2/identity").bodyText()).getAsJsonObject();
		assertEquals(token, sent.getAsJsonObject("data").getAsJsonObject("attributes").get("fcm-token").getAsString());
		assertEquals(token, backend.get("v2/identity", "agent-1").getAsJsonObject("attributes").get("fcm-token").getAsString());
	}

	@Test
	public void guestReadyMatchingNoStoredCodeIsIgnored() throws Exception {
		InCall.agentWithCode(USECASE, "");

		// A wrong pincode, then use case 8, then the right payload after its code was destroyed:
		// none of them matches a stored code.
		Push.send(map("guest-ready", GUEST_READY.replace("123456", "999999")));
		Push.send(map("guest-ready", GUEST_READY.replace("\"usecase\":7", "\"usecase\":8")));
		Push.send(map("pincode-destroyed", "{\"id\":\"123456\"}"));
		Push.send(map("guest-ready", GUEST_READY));

		// None of them leads to a notification or a case report update.
		assertTrue(notifications().getAllNotifications().isEmpty());
		assertNull(backend.last("PATCH", "v1.7/user/case-reports/.*"));
	}

	@Test
	public void pushTokenTheAgentAlreadyHasIsNotSentAgain() throws Exception {
		AgentFixtures.registeredAgent("Ann Agent", false, "old-token");
		String token = Push.newToken();
		Engine.await(() -> token.equals(preferences().getAgent().getFcmToken()));
		// Counts the identity PATCHes once the first new token is stored.
		int sent = patches("v2/identity");

		// This second delivery concerns a token the agent already holds, so no further PATCH may
		// follow.
		Push.newToken();
		Push.settle();

		assertEquals(sent, patches("v2/identity"));
	}

	// --- what the backend and the app hold

	private int patches(String path) {
		int count = 0;
		for (Backend.Exchange exchange : backend.requests()) {
			// Matches the exact path, unlike the regular expression used by posts in the upload
			// test.
			count += exchange.method.equals("PATCH") && exchange.path.equals(path) ? 1 : 0;
		}
		return count;
	}

	private String caseReportState() {
		// Reads case report cr-1 from the backend; null when the record has no state yet.
		JsonObject report = backend.get("v1.7/external/case-reports", "cr-1");
		return report.has("state") ? report.get("state").getAsString() : null;
	}

	/**
	 * The running app's agent preferences, read fresh on every call.
	 */
	private static AgentManager preferences() {
		return Universal.instance.preferences;
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Takes keys and values in alternation. With an odd count the last key has no value and
	 * indexing past the array throws. A repeated key keeps its later value.
	 */
	private static Map<String, String> map(String... keysAndValues) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
