package io.xoi.visionlive;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.JsonParser;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.permission.PermissionsActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.permission.Permissions;
import host.Backend;
import host.Engine;
import host.Host;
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
		return (CallActivity) Screens.launch(awaitStarted(CallActivity.class));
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

	/** The texts of the data-channel messages the app sent to the other side, with this prefix. */
	static java.util.List<String> sent(String prefix) {
		java.util.List<String> texts = new java.util.ArrayList<>();
		for (Engine.Message message : Engine.received()) {
			if (message.text().startsWith(prefix)) {
				texts.add(message.text());
			}
		}
		return texts;
	}
}
