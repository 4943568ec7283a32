/*
 * Robolectric tests of agent activation and the agent profile: each test starts the app against a
 * fresh Backend from Host.startApp, drives real activities through Screens, and checks both the
 * requests the backend recorded and the agent held in Universal.instance.preferences.
 * AgentFixtures seeds the backend's identity and a previously stored agent. await polls until
 * asynchronous work is done, and Push.settle is used before checking that something did not
 * happen.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.lanmezo.universal.agent.Agent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.agent.api.AgentManager;
import app.call.Universal;
import host.Backend;
import host.Host;
import host.Push;
import host.Screens;

import static host.Engine.await;
import static io.xoi.visionlive.AgentFixtures.EMAIL;
import static io.xoi.visionlive.AgentFixtures.TOKEN;
import static io.xoi.visionlive.AgentFixtures.attributes;
import static io.xoi.visionlive.AgentFixtures.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activation and profile of the agent, through the screens and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AgentActivationTest {
	/**
	 * JUnit runs this after every test, even a failed one, so the next test's Host.startApp never
	 * finds the previous app still running.
	 */
	@After
	public void stop() {
		Host.stop();
	}

	/**
	 * Requesting a code by e-mail sends a temporary-tokens POST whose attributes name the medium
	 * and the address, and the next screen shows that address.
	 */
	@Test
	public void requestByEmail_postsATemporaryTokenAndShowsWhereTheCodeWent() throws Exception {
		Backend backend = Host.startApp();
		ActivationActivity activation = requestByEmail();

		// backend.last picks the latest recorded request with that method and path, and attributes
		// pulls data.attributes out of its JSON body.
		JsonObject sent = attributes(backend.last("POST", "v2/temporary-tokens"));
		assertEquals("email", sent.get("media").getAsString());
		assertEquals(EMAIL, sent.get("destination").getAsString());
		assertTrue(Screens.visibleTexts(activation).toString().contains(EMAIL));
	}

	/**
	 * Three submits run in order: one with no medium chosen, one SMS to a national number, and one
	 * to the same number in international form; only the national form takes the network country.
	 */
	@Test
	public void smsTakesTheDeviceCountryForALocalNumberOnly_andNoMediumSendsNothing() throws Exception {
		Backend backend = Host.startApp();
		Context context = RuntimeEnvironment.getApplication();
		// The network country is set before the screen launches, so the app reads fr when it
		// builds the SMS request.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
		ActivateActivity activate = (ActivateActivity) Screens.launch(Screens.intentFor(null));

		// No medium radio button is selected yet, so the submit shows no progress and sends
		// nothing.
		activate.findViewById(R.id.activate_submit).performClick();
		Push.settle();
		assertEquals(View.GONE, activate.progressView.getVisibility());
		assertTrue(backend.requests().isEmpty());

		activate.findViewById(R.id.activate_sms_radio).performClick();
		activate.phoneInput.setText("0612345678");
		activate.findViewById(R.id.activate_submit).performClick();
		// The test waits for the submit button to be enabled again as well as for the request, so
		// the first submit is finished before the number changes.
		await(() -> backend.requests().size() == 1 && activate.submitButton.isEnabled());
		JsonObject local = attributes(backend.last("POST", "v2/temporary-tokens"));
		assertEquals("sms", local.get("media").getAsString());
		// The lower-case network country fr is sent upper-cased as FR.
		assertEquals("FR", local.get("country").getAsString());

		activate.phoneInput.setText("+33612345678");
		activate.findViewById(R.id.activate_submit).performClick();
		await(() -> backend.requests().size() == 2 && activate.submitButton.isEnabled());
		// With the +33 form, no country attribute is sent at all, not even an empty one.
		assertFalse(attributes(backend.last("POST", "v2/temporary-tokens")).has("country"));
	}

	/**
	 * The first resend PATCHes the temporary token with action resend and shows the resent toast;
	 * a second resend only shows the error toast and never reaches the backend.
	 */
	@Test
	public void resend_patchesTheTemporaryTokenOnce() throws Exception {
		Backend backend = Host.startApp();
		ActivationActivity activation = requestByEmail();
		// The id comes from the resource the backend stored for the first request, because the
		// resend targets that resource's path.
		String id = backend.all("v2/temporary-tokens").get(0).get("id").getAsString();

		activation.resendButton.performClick();
		await(() -> activation.getString(R.string.activation_resent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("resend", attributes(backend.last("PATCH", "v2/temporary-tokens/" + id)).get("action").getAsString());

		activation.resendButton.performClick();
		Push.settle();
		assertEquals(activation.getString(R.string.activation_resend_error), ShadowToast.getTextOfLatestToast());
		// Counting every PATCH ever recorded shows that the second click sent nothing, not merely
		// a request that failed.
		assertEquals(1, backend.requests().stream().filter(e -> e.method.equals("PATCH")).count());
	}

	/**
	 * Following the register link exchanges temporary token tt-9 for an authorization token,
	 * sending the Firebase token with it, and then fetches the identity with the new token as a
	 * bearer header; Home then shows the stored name.
	 */
	@Test
	public void activationLink_registersTheAgentWithItsFirebaseToken_andHomeShowsIt() throws Exception {
		Backend backend = Host.startApp();
		AgentFixtures.identity("Agent Smith", false);
		// Seeds the temporary token that the link names, with the attributes an e-mail request
		// would have left.
		backend.put("v2/temporary-tokens", "tt-9", json("{'type':'temporary-tokens','attributes':{'media':'email','destination':'" + EMAIL + "'}}"));

		Screens.launch(Screens.intentFor("https://app.lanmezo.com/register/tt-9"));
		AgentManager manager = Universal.instance.preferences;
		// The test waits for the name as well as the agent, because the name only arrives with the
		// identity fetch that follows the registration.
		await(() -> manager.getAgent() != null && manager.getAgent().getName() != null);

		Backend.Exchange created = backend.last("POST", "v2/authorization-tokens");
		assertEquals("tt-9", attributes(created).get("temporary-token").getAsString());
		String firebaseToken = FirebaseInstanceId.getInstance().getToken();
		assertNotNull(firebaseToken);
		assertEquals(firebaseToken, attributes(created).get("fcm-token").getAsString());
		// The token the app stores is the id of the resource the backend created, so the backend
		// can find it by that value.
		assertNotNull(backend.get("v2/authorization-tokens", manager.getAgent().getToken()));
		// Every authenticated call carries the stored token in the x-authorization-token header
		// with a Bearer prefix.
		assertEquals("Bearer " + manager.getAgent().getToken(), backend.last("GET", "v2/identity").headers.get("x-authorization-token"));

		// With an agent stored, the launcher intent opens Home instead of the activation screen.
		Activity home = Screens.launch(Screens.intentFor(null));
		assertTrue(home instanceof HomeActivity);
		assertTrue(Screens.visibleTexts(home).contains("Agent Smith"));
	}

	/**
	 * An unknown code gets a 422 from the backend; the app shows the registration error toast and
	 * stores no agent.
	 */
	@Test
	public void activationLinkWithAnUnknownCode_registersNoAgent() throws Exception {
		Backend backend = Host.startApp();
		AgentFixtures.identity("Agent Smith", false);

		Screens.launch(Screens.intentFor("https://app.lanmezo.com/register/unknown"));
		String error = RuntimeEnvironment.getApplication().getString(R.string.universal_agent_registration_error);
		// The toast is the signal that the failed registration has been fully handled, so the
		// checks below see the final state.
		await(() -> error.equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(422, backend.last("POST", "v2/authorization-tokens").status);
		assertNull(Universal.instance.preferences.getAgent());
		assertTrue(backend.all("v2/authorization-tokens").isEmpty());
	}

	/**
	 * Opening the profile fetches the identity again and replaces the stored name with the
	 * backend's newer one; the refresh button then tests the connection with a POST to v2/test and
	 * shows the result.
	 */
	@Test
	public void profile_refreshesTheIdentity_andChecksTheConnection() throws Exception {
		Backend backend = Host.startApp();
		AgentFixtures.registeredAgent("Agent Smith", false);
		// Overwrites the backend's identity after the registration, so the backend now holds a
		// different display name from the one the app stored.
		AgentFixtures.identity("Agent Jones", false);

		ProfileActivity profile = (ProfileActivity) Screens.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
		await(() -> "Agent Jones".contentEquals(profile.nameView.getText()));
		assertEquals("Agent Jones", Universal.instance.preferences.getAgent().getName());

		profile.findViewById(R.id.profile_refresh).performClick();
		// the result shows no sooner than a second after the click (ProfileFailureListener.MIN_DISPLAY_TIME)
		await(() -> {
			// Each poll advances the main looper clock by 100 ms, so the one-second minimum
			// display time runs out after about ten polls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return profile.statusView.length() > 0;
		});
		// The connection check uses the stored fixture token as the bearer value.
		assertEquals("Bearer " + TOKEN, backend.last("POST", "v2/test").headers.get("x-authorization-token"));
		assertEquals(profile.getString(R.string.profile_refresh_ok), profile.statusView.getText().toString());
	}

	/**
	 * A stored agent whose token the backend answers with 401 on the identity fetch is removed as
	 * soon as the profile opens.
	 */
	@Test
	public void aTokenTheBackendNoLongerHolds_clearsTheStoredAgent() throws Exception {
		Host.startApp();
		AgentFixtures.registeredAgent("Agent Smith", false);
		// The restart replaces the backend's records but keeps the app's stored agent, so any
		// later clearing of that agent comes from the 401.
		Backend fresh = Host.startApp(); // the same device, a backend that never issued the token
		assertNotNull(Universal.instance.preferences.getAgent());

		Screens.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
		await(() -> Universal.instance.preferences.getAgent() == null);
		assertEquals(401, fresh.last("GET", "v2/identity").status);
	}

	/**
	 * Unregistering deletes the authorization token on the backend, clears the stored agent and
	 * starts Home, which, with no agent left, opens the activation screen.
	 */
	@Test
	public void unregister_deletesTheTokenAndClearsTheAgent() throws Exception {
		Backend backend = Host.startApp();
		AgentFixtures.registeredAgent("Agent Smith", false);
		ProfileActivity profile = (ProfileActivity) Screens.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));

		profile.findViewById(R.id.profile_unregister).performClick();
		// The wait is on the started activity, the visible end of unregistering, before the
		// backend and preferences are checked.
		await(() -> shadowOf(profile).peekNextStartedActivity() != null);

		// The DELETE targets the token's own path, and the backend no longer holds that resource
		// afterwards.
		assertNotNull(backend.last("DELETE", "v2/authorization-tokens/" + TOKEN));
		assertNull(backend.get("v2/authorization-tokens", TOKEN));
		assertNull(Universal.instance.preferences.getAgent());
		Intent home = shadowOf(profile).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(Screens.launch(home) instanceof ActivateActivity);
	}

	/**
	 * An identity that requires consent makes Home show a dialog; accepting it PATCHes the
	 * identity with consent id 5, and the stored agent then no longer requires consent.
	 */
	@Test
	public void consentOnHome_isAcceptedThroughTheIdentity() throws Exception {
		Backend backend = Host.startApp();
		AgentFixtures.registeredAgent("Agent Smith", true);
		Screens.launch(Screens.intentFor(null));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog closing marks the end of the consent request.
		await(() -> !dialog.isShowing());

		// 5 is the agent-consents id that AgentFixtures.identity links to the identity.
		assertEquals("5", attributes(backend.last("PATCH", "v2/identity")).get("accept-consent").getAsString());
		Agent agent = Universal.instance.preferences.getAgent();
		assertEquals(Boolean.FALSE, agent.getRequireConsent());
	}

	/** From the launcher: the activation screen, a request by e-mail, then the screen that tells where it went. */
	private static ActivationActivity requestByEmail() throws Exception {
		// Callers must have no stored agent, or the launcher opens another screen and this cast
		// fails.
		ActivateActivity activate = (ActivateActivity) Screens.launch(Screens.intentFor(null));
		activate.findViewById(R.id.activate_email_radio).performClick();
		activate.emailInput.setText(EMAIL);
		activate.findViewById(R.id.activate_submit).performClick();
		// peek leaves the intent queued so that getNextStartedActivity can take it below.
		await(() -> shadowOf(activate).peekNextStartedActivity() != null);
		return (ActivationActivity) Screens.launch(shadowOf(activate).getNextStartedActivity());
	}
}
