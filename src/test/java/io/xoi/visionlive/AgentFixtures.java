/*
 * Test helpers that write an agent's records into the running test backend and a stored session
 * into the app's preferences. registeredAgent chains them in the order they need: the identity,
 * then an authorization token whose relationship points at identity agent-1, then the stored
 * session, then an identity fetch that blocks until the app reports it. json and attributes turn
 * single-quoted JSON text into Gson objects and pull data.attributes out of a recorded request.
 */
package io.xoi.visionlive;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.Environment;

import java.util.concurrent.atomic.AtomicBoolean;

import app.agent.api.AuthorizationToken;
import app.agent.api.UsecaseRequests;
import app.call.Universal;
import host.Backend;
import host.Engine;

/** The backend's data of an agent, and an agent the app registered earlier. */
final class AgentFixtures {
	/**
	 * EMAIL and TOKEN are the fixed values the tests compare against; TOKEN is also the id of the
	 * backend's authorization-token resource.
	 */
	static final String EMAIL = "agent@example.com";
	static final String TOKEN = "agent-token";

	private AgentFixtures() {
	}

	/** The agent's identity as the backend holds it; it may ask the agent's consent (agent-consents 5). */
	static void identity(String displayName, boolean requireConsent) {
		// Consent 5 is written first because the identity's consent relationship refers to it by
		// that id.
		Backend backend = host.Host.backend();
		backend.put("v2/agent-consents", "5", json("{'type':'agent-consents'}"));
		// requireConsent goes into the text as a bare true or false literal, and the identity is
		// always stored under id agent-1.
		backend.put("v2/identity", "agent-1", json("{'type':'identities','attributes':{'login':'asmith','displayname':'" + displayName
				+ "','email-address':'" + EMAIL + "','phone-number':'+33612345678','require-consent':" + requireConsent + "},"
				+ "'relationships':{'consent':{'data':{'type':'agent-consents','id':'5'}}}}"));
	}

	/**
	 * An agent registered before this start: the backend holds its authorization token (belonging to the identity)
	 * and the app its stored session, as its identity fetch leaves it.
	 */
	static void registeredAgent(String displayName, boolean requireConsent) {
		// Uses the app's current push token, so the stored session matches what the app would send
		// if it registered now.
		registeredAgent(displayName, requireConsent, Universal.instance.fcmManager.getToken());
	}

	/** An agent registered before this start, when the app's push token was this one. */
	static void registeredAgent(String displayName, boolean requireConsent, String fcmToken) {
		identity(displayName, requireConsent);
		// The token's identity relationship points at agent-1, the id identity just wrote, which
		// ties the token to that identity.
		host.Host.backend().put("v2/authorization-tokens", TOKEN, json("{'type':'authorization-tokens','attributes':{},"
				+ "'relationships':{'identity':{'data':{'type':'identities','id':'agent-1'}}}}"));
		// The session is stored before the fetch, so the identity fetch has an agent to work with.
		storeAgent(TOKEN, fcmToken);
		fetchIdentity();
	}

	/** The session the app stores for an agent registered with this authorization token (and the app's push token). */
	static void storeAgent(String token) {
		// Same as the two-argument form, with the app's current push token filled in.
		storeAgent(token, Universal.instance.fcmManager.getToken());
	}

	/** The session the app stores for an agent registered with this authorization token, when its push token was this one. */
	static void storeAgent(String token, String fcmToken) {
		// The builder takes the app context, and only the push token is set on it here.
		AuthorizationToken.AuthorizationTokenBuilder registration = new AuthorizationToken.AuthorizationTokenBuilder(Universal.instance.appContext);
		registration.fcmToken = fcmToken;
		AuthorizationToken authorization = new AuthorizationToken(registration);
		// The token's id is the value the app later sends as its bearer token.
		authorization.id = token;
		// The session is built for the production environment from the authorization token.
		Universal.instance.preferences.agentStore.set(Agent.fromToken(authorization, Environment.PROD));
	}

	/** The agent's identity fetched, as the app does when the profile shows; waits until it is stored. */
	static void fetchIdentity() {
		AtomicBoolean fetched = new AtomicBoolean();
		// execute marks the fetch as done, while cancel throws an AssertionError instead.
		Universal.instance.preferences.fetchIdentity(new UsecaseRequests() {
			@Override public void execute(UsecaseSelectRequest request) {
				fetched.set(true);
			}

			@Override public void cancel(UsecaseListRequest request) {
				throw new AssertionError("identity not fetched");
			}
		});
		// Blocks the caller until execute has set the flag.
		Engine.await(fetched::get);
	}

	static JsonObject json(String text) {
		// Single quotes are swapped for double quotes before parsing, so fixtures need no escaped
		// quotes; for example, {'type':'x'} parses as {"type":"x"}.
		return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
	}

	static JsonObject attributes(Backend.Exchange exchange) {
		// Parses the recorded request body and returns its data.attributes object, the part the
		// tests check.
		return JsonParser.parseString(exchange.bodyText()).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("attributes");
	}
}
