/*
 * Part of the host stand-in (see Start): an agent registered as it happens on a device. The backend holds the
 * agent's identity and the temporary token the activation message carried; the app opens the activation link
 * (UniversalDeeplinkReceiver → AgentRegistrationStep → POST v2/authorization-tokens → GET v2/identity). The start
 * command does this with -Dagent=<display name>; a test with an identity of its own opens the link with activate(..).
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

	/** Registers the agent through its activation link and waits (at most 30 s) until the app has stored it. */
	public static void register(String displayName) throws Exception {
		String email = "agent@example.com";
		JsonObject identity = JsonParser.parseString("{\"type\":\"identities\",\"attributes\":{}}").getAsJsonObject();
		identity.getAsJsonObject("attributes").addProperty("displayname", displayName);
		identity.getAsJsonObject("attributes").addProperty("login", displayName.toLowerCase().replaceAll("[^a-z0-9]+", "."));
		identity.getAsJsonObject("attributes").addProperty("email-address", email);
		Host.backend().put("v2/identity", "agent-" + displayName.hashCode(), identity);
		activate(email);
	}

	/**
	 * The agent whose identity (the backend's) has this e-mail address opens the activation link it was sent; waits
	 * (at most 30 s) until the app has stored the agent and fetched its identity.
	 */
	public static void activate(String email) throws Exception {
		JsonObject temporaryToken = JsonParser.parseString("{\"type\":\"temporary-tokens\",\"attributes\":{\"media\":\"email\"}}").getAsJsonObject();
		temporaryToken.getAsJsonObject("attributes").addProperty("destination", email);
		String code = "activation-" + Integer.toHexString(email.hashCode());
		Host.backend().put("v2/temporary-tokens", code, temporaryToken);
		Screens.launch(Screens.intentFor("https://app.lanmezo.com/register/" + code));
		Engine.await(() -> Universal.instance.preferences.getAgent() != null);
		Push.settle();
		// the screens the registration's scenario opened on its way (its loading screen) are behind it now
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			Screens.idle();
		}
	}
}
