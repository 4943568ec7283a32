/*
 * Brings a call up on Engine and inspects it for the call tests. The guest path stores the
 * reference through putReference. It then opens LINK with the permissions granted and waits for
 * the ACD request, and Engine.acdReady makes the agent take the call. The agent path seeds the
 * backend, stores an agent token, and receives the pincode-created and guest-ready pushes, then
 * accepts from the notification. Both paths end in callScreen, which consumes the CallActivity
 * intent from the application's started-activity queue and builds that screen. The queue is shared
 * state: awaitStarted drops every other intent it passes. sent and sentSince read
 * Engine.received() after Engine.settle.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.permission.PermissionsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.call.Universal;
import app.permission.Permissions;
import host.Backend;
import host.Engine;
import host.Host;
import host.Push;
import host.Screens;

import static io.xoi.visionlive.AgentFixtures.json;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calls the program starts itself, on the engine stand-in, for the tests of the call and its tools. A guest opens
 * the link of reference REF1 (deep link), grants the permissions and waits in the ACD queue until the agent (the
 * engine's remote party) takes the call; or an agent registered with a code accepts the guest-ready push and calls
 * the guest. CallStep opens the call screen once the call is active.
 */
final class InCall {
	/**
	 * Given to Engine.acdReady as the uid of the party that takes the queued call.
	 */
	static final String AGENT_UID = "agent-1";
	/**
	 * Its last path segment is reference REF1, the id under which putReference stores the
	 * reference document.
	 */
	static final String LINK = "https://app.lanmezo.com/call/REF1";

	private InCall() {
	}

	/**
	 * The reference configuration of REF1 as the backend holds it: use case 7, guest 1, agent 2, provider 3 (app123).
	 * Each text holds more members of its object ({@code more}: more top-level tables), starting with a comma when not
	 * empty.
	 */
	static void putReference(String reference, String usecase, String guest, String agent, String provider, String more) {
		// Example: putReference with reference, guest, agent, provider and more all "" and usecase
		// ",'call_distribution':0" gives the use case
		// {'id':7,'name':'Support','guest':1,'agent':2,'call_distribution':0}. The empty texts add
		// nothing. A non-empty text without its leading comma would break the JSON.
		Host.backend().putDocument("v1.7/attendee/references/REF1", json("{'reference':{'id':'REF1','usecase':7,'provider':3" + reference + "},"
				+ "'usecases':[{'id':7,'name':'Support','guest':1,'agent':2" + usecase + "}],'guests':[{'id':1" + guest + "}],"
				+ "'agents':[{'id':2" + agent + "}],'providers':[{'id':3,'webapp_id':'app123'" + provider + "}]" + more + "}"));
	}

	/**
	 * The guest's call in a new start of the app: the use case distributes its calls through the ACD queue.
	 * {@code guest} and {@code usecase} are more members of the reference's guest and use case, {@code tables} more
	 * tables of the reference (each text starts with a comma when not empty).
	 */
	static CallActivity guestJoins(String guest, String usecase, String tables) throws Exception {
		Host.startApp();
		// call_distribution 0 comes first, then the caller's extra members; the javadoc names this
		// the ACD queue.
		putReference("", ",'call_distribution':0" + usecase, guest, "", "", tables);
		return guestJoins();
	}

	/** The guest's call on the reference the backend holds (distributed through the ACD queue): the call screen. */
	static CallActivity guestJoins() throws Exception {
		guestWaitsInQueue();
		// Only once the agent takes the queued call does the call become active, and CallStep
		// start the screen that callScreen awaits.
		Engine.acdReady(AGENT_UID, "Agent");
		return callScreen().get();
	}

	/** The guest, who allowed the camera and the microphone before, opens the link and grants what the app asks. */
	static void guestWaitsInQueue() throws Exception {
		// The default permissions are granted up front. The prompt may still ask for more, and
		// grantAsked grants those.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permissions.PERMISSIONS_DEFAULT);
		// The link opens the permission screen either at once or once the reference has come;
		// permissionScreen covers both cases.
		grantAsked(permissionScreen(Screens.launch(Screens.intentFor(LINK))));
		// The queue request has reached the engine once a call to nAcdRequest is recorded.
		Engine.await(() -> !Engine.calls("nAcdRequest").isEmpty());
	}

	/** The permission screen the link opened: the one shown, or the one started once the reference has come. */
	static Activity permissionScreen(Activity shown) throws ClassNotFoundException {
		return shown instanceof PermissionsActivity ? shown : Screens.launch(awaitStarted(PermissionsActivity.class));
	}

	/** The user grants what the permission screen asks. */
	static void grantAsked(Activity prompt) {
		// The permissions are granted on the application shadow before the callback. Checks the
		// activity makes in the callback then agree with the all-GRANTED results, which have the
		// same length as the request.
		String[] asked = shadowOf(prompt).getLastRequestedPermission().requestedPermissions;
		int[] granted = new int[asked.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		prompt.onRequestPermissionsResult(shadowOf(prompt).getLastRequestedPermission().requestCode, asked, granted);
	}

	/**
	 * The agent's call in a new start of the app: an agent registered with a code accepts the guest-ready push and
	 * calls the guest. {@code remoteButtons} are the use case's buttons for the guest's device (e.g.
	 * "{'role':'geolocation','position':1}").
	 */
	static CallActivity agentJoins(String remoteButtons) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.startApp();
		// All required permissions are granted, so the agent's call screen is reached without a
		// prompt.
		shadowOf(app).grantPermissions(Permissions.getRequiredPermissions(app));
		// The use case attributes: code distribution, a local bar with only a hang-up button, and
		// a remote bar with the caller's buttons.
		agentWithCode("{'name':'Support','call-distribution':'code','bars':[{'role':'local','buttons':[{'role':'hangup','position':1}]},"
				+ "{'role':'remote','buttons':[" + remoteButtons + "]}],'agent':{},'guest':{}}", "");
		acceptGuestReady();
		return callScreen().get();
	}

	/**
	 * A registered agent (provider 3, app123, with more attributes in {@code provider}) whose code 123456 (use case 7
	 * with these attributes, meeting point mp-1, case report cr-1) the app fetched when the backend created it.
	 */
	static void agentWithCode(String usecase, String provider) throws Exception {
		Backend backend = Host.backend();
		// Documents are keyed by collection and id. Provider 3 is resolved through the identity's
		// relationship, and the pincode links use case 7 and case report cr-1.
		backend.put("v2/providers", "3", json("{'type':'providers','attributes':{'webapp-id':'app123'" + provider + "}}"));
		backend.put("v2/authorization-tokens", "agent-token", json("{'type':'authorization-tokens','attributes':{}}"));
		backend.put("v2/identity", "agent-token", json("{'type':'identities','attributes':{'login':'agent','displayname':'Ann Agent'},"
				+ "'relationships':{'provider':{'data':{'type':'providers','id':'3'}}}}"));
		backend.put("v2/usecases", "7", json("{'type':'usecases','attributes':" + usecase + "}"));
		backend.put("v1.7/external/case-reports", "cr-1", json("{'state':'guest-reference-fetched'}"));
		backend.put("v2/pincodes", "123456", json("{'type':'pincodes','attributes':{'reference':'ref-1','mpi':'mp-1'},"
				+ "'relationships':{'usecase':{'data':{'type':'usecases','id':'7'}},'case-report':{'data':{'type':'case-reports','id':'cr-1'}}}}"));
		// The stored token is the id under which the identity document was put, so fetchIdentity
		// finds it.
		AgentFixtures.storeAgent("agent-token");
		AgentFixtures.fetchIdentity();
		// The push makes the app fetch code 123456. The assertion confirms that a code was stored
		// in preferences.
		Push.send(Map.of("pincode-created", "{\"id\":\"123456\"}"));
		assertNotNull(Universal.instance.preferences.getCode());
	}

	/** The guest of code 123456 is ready (push); the agent accepts from the notification. */
	static void acceptGuestReady() throws Exception {
		// The notification is tagged with the pincode and the use case joined by an underscore:
		// 123456 and 7 give "123456_7".
		Push.send(Map.of("guest-ready", "{\"pincode\":\"123456\",\"usecase\":7,\"rtcc-token\":\"rtcc-token\",\"guest-uid\":\"guest-1\","
				+ "\"case-report-id\":\"cr-1\"}"));
		Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification("123456_7", R.id.universal_notification_guest_ready_id);
		// Action 0 accepts. Push.settle lets the work it starts finish.
		notification.actions[0].actionIntent.send();
		Push.settle();
	}

	/** The call screen that CallStep starts once the call is active. */
	static ActivityController<CallActivity> callScreen() {
		// setup drives the screen through create, start, resume and visible. Engine.settle then
		// runs what the screen queued for the engine.
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, awaitStarted(CallActivity.class)).setup();
		Engine.settle();
		return screen;
	}

	/** The window draws the call screen's camera view: the camera starts and the other side is told. */
	static void cameraOn(CallActivity screen) {
		// Drawing the texture views lets the camera start. The wait ends when the app tells the
		// other side through a RTCCSTARTEDCAMERA message.
		Screens.drawTextureViews(screen);
		Engine.await(() -> sent("RTCCSTARTEDCAMERA").size() > 0);
	}

	/** Taps a button of the bar, which must be enabled. */
	static void click(CallButtonBar bar, CallButton type) {
		CallButtonImageView button = bar.find(type);
		// The failure message names the button type.
		assertTrue(type + " is enabled", button.isEnabled());
		button.performClick();
	}

	/** Waits (bounded) until the app starts an activity of this class; the other started activities are passed over. */
	static Intent awaitStarted(Class<? extends Activity> type) {
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] started = new Intent[1];
		Engine.await(() -> {
			// Intents are consumed until one names the class; the rest are dropped. The loop stops
			// at the first match and leaves later intents queued. Example: with a queue of
			// [PermissionsActivity, CallActivity] and CallActivity asked for, the first intent is
			// dropped and the second returned.
			for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
					started[0] = next;
				}
			}
			return started[0] != null;
		});
		return started[0];
	}

	/**
	 * The texts of the data-channel messages the app sent to the other side that start with this regular expression (a
	 * plain prefix stands for itself), in their order, once what the main looper queued for the data channel is sent.
	 */
	static List<String> sent(String start) {
		// Settling first makes the messages the main looper queued part of Engine.received().
		Engine.settle();
		Pattern pattern = Pattern.compile(start);
		List<String> texts = new ArrayList<>();
		for (Engine.Message message : Engine.received()) {
			// lookingAt anchors only at the start, so "RTCC" matches "RTCCSTARTEDCAMERA…". The
			// empty text matches every message, and regex metacharacters keep their meaning.
			if (pattern.matcher(message.text()).lookingAt()) {
				texts.add(message.text());
			}
		}
		return texts;
	}

	/** The texts of the data-channel messages the app sent after the first {@code count} (Engine.received()'s size). */
	static List<String> sentSince(int count) {
		// sent("") gives every message. A count larger than that list's size throws
		// IndexOutOfBoundsException.
		List<String> texts = sent("");
		return texts.subList(count, texts.size());
	}

	/** Waits (bounded) for the case report's update that holds these texts; its exchange with the backend. */
	static Backend.Exchange awaitCaseReport(String... texts) {
		Backend backend = Host.backend();
		Backend.Exchange[] update = new Backend.Exchange[1];
		Engine.await(() -> {
			// Each poll checks only the latest PATCH. An earlier update that held the texts no
			// longer counts once a later one arrives.
			update[0] = backend.last("PATCH", "v1.7/external/case-reports/.*");
			return update[0] != null && Arrays.stream(texts).allMatch(update[0].bodyText()::contains);
		});
		return update[0];
	}

	/** Two fingers spread apart on the view, from this distance to that one. */
	static void pinch(View view, float from, float to) {
		long down = SystemClock.uptimeMillis();
		// Both fingers sit on the view's horizontal midline, symmetric around its centre.
		float y = view.getHeight() / 2f;
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x - from / 2, y));
		// The pointer index, shifted into the action bits, marks pointer 1 as the finger going
		// down.
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - from / 2, y, x + from / 2, y));
		for (int step = 1; step <= 10; step++) {
			// Ten equal steps. Example: from 100 to 300, step 5 gives distance 200, so the fingers
			// are at x−100 and x+100.
			float distance = from + (to - from) * step / 10;
			view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x - distance / 2, y, x + distance / 2, y));
		}
		// Pointer 1 lifts at the final distance, then pointer 0 lifts with ACTION_UP.
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - to / 2, y, x + to / 2, y));
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x - to / 2, y));
		Engine.settle();
	}

	private static MotionEvent touch(long down, int action, float... xy) {
		// The coordinates come in x,y pairs, one pair per pointer; an odd trailing value is
		// ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the argument order, so index 1 in the action bits is the second
			// pair.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event time is 10 ms after the down time. Meta and button state are 0, precision is
		// 1, and device, edge flags, source and flags are 0.
		return MotionEvent.obtain(down, down + 10, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
