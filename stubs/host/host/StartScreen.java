/*
 * Part of the host stand-in (see Start): the Robolectric run that starts the app and shows its screen.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		String what = System.getProperty("host.start", "");
		Backend backend = Host.startApp();
		String reference = System.getProperty("host.reference", "");
		if (!reference.isEmpty()) {
			// the backend's reference configuration, under the id its "reference" object names (a guest's link names it)
			JsonObject document = JsonParser.parseString(reference).getAsJsonObject();
			backend.putDocument("v1.7/attendee/references/" + document.getAsJsonObject("reference").get("id").getAsString(), document);
		}
		String remote = System.getProperty("host.remote", "");
		// The remote party's data-channel messages go to the screen its other actions open (e.g. the call).
		List<String> messages = new ArrayList<>();
		List<String> actions = new ArrayList<>();
		for (String item : remote.split(",")) {
			(item.trim().startsWith("inband:") || item.trim().startsWith("oob:") ? messages : actions).add(item);
		}
		Engine.remote(String.join(",", actions));
		String agent = System.getProperty("host.agent", "");
		if (!agent.isEmpty()) {
			Agents.register(agent);
		}
		// The device's user has allowed what the app asks for (the system's permission screen can't be shown here).
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		Intent intent = Screens.intentFor(what);
		if (intent == null) {
			System.out.println("The build holds no launcher activity yet (no MAIN/LAUNCHER activity in the manifest).");
			return;
		}
		Activity activity = Screens.launch(intent);
		if (!remote.isEmpty()) {
			// The remote party's actions run once the app's user is registered; a screen they open (e.g. the call) is
			// followed.
			Engine.settle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && (next.getComponent() != null || app.getPackageManager().resolveActivity(next, 0) != null)) {
				activity = Screens.launch(next);
			}
			int sent = Engine.received().size();
			Engine.remote(String.join(",", messages));
			Engine.settle();
			for (Engine.Message message : Engine.received().subList(sent, Engine.received().size())) {
				System.out.println("Sent to the remote party: " + message.text());
			}
		}
		String push = System.getProperty("host.push", "");
		if (!push.isEmpty()) {
			Push.sendJson(push);
			for (String shown : Push.notifications()) {
				System.out.println("Notification: " + shown);
			}
		}
		System.out.println("Screen: " + activity.getClass().getName());
		for (String text : Screens.visibleTexts(activity)) {
			System.out.println("  " + text);
		}
		System.out.println("Window picture: " + Screens.writePng(activity, "target/screen.png"));
	}
}
