/*
 * Part of the host stand-in (see Start): an agent registered as it happens on a device. The backend holds the
 * agent's identity and the temporary token the activation message carried; the app opens the activation link
 * (UniversalDeeplinkReceiver → AgentRegistrationStep → POST v2/authorization-tokens → GET v2/identity). The start
 * command does this with -Dagent=<display name>.
 */
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import app.call.Universal;

import static org.robolectric.Shadows.shadowOf;

public final class Agents {
	private Agents() {
	}

	/** Registers the agent through its activation link and waits (at most 10 s) until the app has stored it. */
	public static void register(String displayName) throws Exception {
		String email = "agent@example.com";
		Backend backend = Host.backend();
		JsonObject identity = JsonParser.parseString("{\"type\":\"identities\",\"attributes\":{}}").getAsJsonObject();
		identity.getAsJsonObject("attributes").addProperty("displayname", displayName);
		identity.getAsJsonObject("attributes").addProperty("login", displayName.toLowerCase().replaceAll("[^a-z0-9]+", "."));
		identity.getAsJsonObject("attributes").addProperty("email-address", email);
		backend.put("v2/identity", "agent-" + displayName.hashCode(), identity);
		JsonObject temporaryToken = JsonParser.parseString("{\"type\":\"temporary-tokens\",\"attributes\":{\"media\":\"email\"}}").getAsJsonObject();
		temporaryToken.getAsJsonObject("attributes").addProperty("destination", email);
		String code = "activation-" + Integer.toHexString(displayName.hashCode());
		backend.put("v2/temporary-tokens", code, temporaryToken);
		Screens.launch(Screens.intentFor("https://app.lanmezo.com/register/" + code));
		for (int i = 0; i < 1000 && Universal.instance.preferences.getAgent() == null; i++) {
			Screens.idle();
			Thread.sleep(10);
		}
		if (Universal.instance.preferences.getAgent() == null) {
			throw new IllegalStateException("The agent could not be registered");
		}
		Screens.idle();
		// the screens the registration's scenario opened on its way (its loading screen) are behind it now
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			Screens.idle();
		}
	}
}
