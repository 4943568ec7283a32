package io.xoi.visionlive;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.Environment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.agent.api.AgentManager;
import app.agent.api.AuthorizationToken;
import app.agent.api.UsecaseRequests;
import app.call.Universal;
import host.Backend;
import host.Screens;

/** The backend's data of an agent, and an agent the app registered earlier (issues 4 and 5). */
final class AgentFixtures {
	static final String EMAIL = "agent@example.com";
	static final String TOKEN = "agent-token";

	private AgentFixtures() {
	}

	/** The agent's identity as the backend holds it; it may ask the agent's consent (agent-consents 5). */
	static JsonObject identity(String displayName, boolean requireConsent) {
		Backend backend = host.Host.backend();
		backend.put("v2/agent-consents", "5", json("{'type':'agent-consents'}"));
		return backend.put("v2/identity", "agent-1", json("{'type':'identities','attributes':{'login':'asmith','displayname':'" + displayName
				+ "','email-address':'" + EMAIL + "','phone-number':'+33612345678','require-consent':" + requireConsent + "},"
				+ "'relationships':{'consent':{'data':{'type':'agent-consents','id':'5'}}}}"));
	}

	/**
	 * An agent registered before this start: the backend holds its authorization token (belonging to the identity)
	 * and the app its stored session, as its identity fetch leaves it.
	 */
	static Agent registeredAgent(String displayName, boolean requireConsent) throws InterruptedException {
		Backend backend = host.Host.backend();
		identity(displayName, requireConsent);
		backend.put("v2/authorization-tokens", TOKEN, json("{'type':'authorization-tokens','attributes':{},"
				+ "'relationships':{'identity':{'data':{'type':'identities','id':'agent-1'}}}}"));
		AgentManager manager = Universal.instance.preferences;
		AuthorizationToken token = new AuthorizationToken(new AuthorizationToken.AuthorizationTokenBuilder(Universal.instance.appContext));
		token.id = TOKEN;
		manager.agentStore.set(Agent.fromToken(token, Environment.PROD));
		AtomicBoolean fetched = new AtomicBoolean();
		manager.fetchIdentity(new UsecaseRequests() {
			@Override public void execute(UsecaseSelectRequest request) {
				fetched.set(true);
			}

			@Override public void cancel(UsecaseListRequest request) {
				throw new AssertionError("identity not fetched");
			}
		});
		await(fetched::get);
		return manager.getAgent();
	}

	static JsonObject json(String text) {
		return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
	}

	static JsonObject attributes(Backend.Exchange exchange) {
		return JsonParser.parseString(exchange.bodyText()).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("attributes");
	}

	/** Idles the main looper until the condition holds, for at most 10 s of background work (HTTP, Firebase). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			Screens.idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
