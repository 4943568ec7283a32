package io.xoi.visionlive;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.permission.PermissionsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.agent.api.AuthorizationToken;
import app.agent.api.UsecaseRequests;
import app.call.Universal;

import app.permission.Permissions;
import host.Backend;
import host.Engine;
import host.Host;
import host.Push;
import host.Screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11: an active call on the engine stand-in for the in-call tools. A guest opens the link of a reference
 * (deep link), grants the permissions and waits in the ACD queue until the agent (the engine's remote party) takes
 * the call: the call screen.
 */
final class InCall {
	static final String AGENT_UID = "agent-1";

	private InCall() {
	}

	/**
	 * The guest's call. {@code guest} and {@code usecase} are more members of the reference's guest and use case,
	 * {@code tables} more tables of the reference (each text starts with a comma when not empty).
	 */
	static CallActivity guestJoins(String guest, String usecase, String tables) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Backend backend = Host.startApp();
		backend.putDocument("v1.7/attendee/references/REF-T", JsonParser.parseString("{\"reference\":{\"id\":\"REF-T\",\"usecase\":7,\"provider\":3},"
				+ "\"usecases\":[{\"id\":7,\"call_distribution\":0,\"name\":\"Tools\",\"guest\":1,\"agent\":2" + usecase + "}],"
				+ "\"guests\":[{\"id\":1" + guest + "}],\"agents\":[{\"id\":2}],\"providers\":[{\"id\":3,\"webapp_id\":\"tools-app\"}]" + tables + "}"));
		shadowOf(app).grantPermissions(Permissions.PERMISSIONS_DEFAULT);
		Activity prompt = Screens.launch(Screens.intentFor("https://app.lanmezo.com/call/REF-T"));
		assertTrue("the permissions are asked", prompt instanceof PermissionsActivity);
		String[] asked = shadowOf(prompt).getLastRequestedPermission().requestedPermissions;
		int[] granted = new int[asked.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		prompt.onRequestPermissionsResult(shadowOf(prompt).getLastRequestedPermission().requestCode, asked, granted);
		Engine.await(() -> !Engine.calls("nAcdRequest").isEmpty());
		Engine.acdReady(AGENT_UID, "Agent");
		return callScreen();
	}

	/**
	 * The agent's call: an agent registered with a code accepts the guest-ready push from its notification, hosts the
	 * code's meeting point and the guest joins it. {@code remoteButtons} are the use case's buttons for the guest's
	 * device (e.g. "{'role':'geolocation','position':1}").
	 */
	static CallActivity agentJoins(String remoteButtons) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Backend backend = Host.startApp();
		shadowOf(app).grantPermissions(Permissions.getRequiredPermissions(app));
		backend.put("v2/authorization-tokens", "agent-token", json("{'type':'authorization-tokens','attributes':{}}"));
		backend.put("v2/providers", "3", json("{'type':'providers','attributes':{'webapp-id':'app123'}}"));
		backend.put("v2/identity", "agent-token", json("{'type':'identities','attributes':{'login':'agent','displayname':'Ann Agent'},"
				+ "'relationships':{'provider':{'data':{'type':'providers','id':'3'}}}}"));
		backend.put("v1.7/user/case-reports", "cr-1", json("{'state':'guest-reference-fetched'}"));
		backend.put("v2/usecases", "7", json("{'type':'usecases','attributes':{'name':'Support','call-distribution':'code',"
				+ "'bars':[{'role':'local','buttons':[{'role':'hangup','position':1}]},{'role':'remote','buttons':[" + remoteButtons + "]}],"
				+ "'agent':{},'guest':{}}}"));
		AuthorizationToken token = new AuthorizationToken(new AuthorizationToken.AuthorizationTokenBuilder(app));
		token.id = "agent-token";
		Universal.instance.preferences.agentStore.set(Agent.fromToken(token, Environment.PROD));
		AtomicBoolean fetched = new AtomicBoolean();
		Universal.instance.preferences.fetchIdentity(new UsecaseRequests() {
			@Override public void execute(UsecaseSelectRequest request) {
				fetched.set(true);
			}

			@Override public void cancel(UsecaseListRequest request) {
				throw new AssertionError("identity not fetched");
			}
		});
		AgentFixtures.await(fetched::get);
		backend.put("v2/pincodes", "123456", json("{'type':'pincodes','attributes':{'reference':'ref-1','mpi':'mp-1'},"
				+ "'relationships':{'usecase':{'data':{'type':'usecases','id':'7'}},'case-report':{'data':{'type':'case-reports','id':'cr-1'}}}}"));
		Push.send(Map.of("pincode-created", "{\"id\":\"123456\"}"));
		Push.send(Map.of("guest-ready", json("{'pincode':'123456','usecase':7,'rtcc-token':'rt','guest-uid':'guest-1','case-report-id':'cr-1'}").toString()));
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (notification.actions != null && notification.actions.length == 2) {
				notification.actions[0].actionIntent.send(); // accept
			}
		}
		Push.settle();
		Engine.requestJoin("mp-1", "guest-1", "Guest");
		return callScreen();
	}

	static JsonObject json(String text) {
		return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
	}

	/** The window draws the call screen's camera view: the camera starts and the other side is told. */
	static void cameraOn(CallActivity screen) {
		Screens.drawTextureViews(screen);
		Engine.await(() -> sent("RTCCSTARTEDCAMERA").size() > 0);
	}

	/** The call screen that CallStep starts once the call is active. */
	private static CallActivity callScreen() {
		CallActivity screen = Robolectric.buildActivity(CallActivity.class, awaitStarted(CallActivity.class)).setup().get();
		Engine.settle();
		return screen;
	}

	/** Waits (bounded) until the app starts an activity of this class. */
	static Intent awaitStarted(Class<? extends Activity> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] started = new Intent[1];
		Engine.await(() -> {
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
	 * The texts of the data-channel messages the app sent to the other side, with this prefix (once what the main
	 * looper queued for the data channel is sent).
	 */
	static java.util.List<String> sent(String prefix) {
		Engine.settle();
		java.util.List<String> texts = new java.util.ArrayList<>();
		for (Engine.Message message : Engine.received()) {
			if (message.text().startsWith(prefix)) {
				texts.add(message.text());
			}
		}
		return texts;
	}
}
