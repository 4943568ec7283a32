/*
 * Runs the invite flow from the home screen to the invite screen and on to the session screen,
 * against backend documents seeded in @Before. Use cases 7 and 9 distribute calls by code. Use
 * case 8 queues its calls and is reached only through the guest product. The agent's identity
 * lists 7 and 9. Each test picks a media and fills the invite inputs, clicks send, and lets
 * Push.settle finish the exchange. It then checks what the backend recorded, the Code stored in
 * Universal's preferences, and the texts the session screen shows. body and attr unwrap the data
 * and attributes objects of a recorded request, and @After stops the host.
 */
package io.xoi.visionlive;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.agent.Code;

import app.call.Universal;
import host.Agents;
import host.Backend;
import host.Contacts;
import host.Engine;
import host.Host;
import host.Push;
import host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static io.xoi.visionlive.AgentFixtures.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From Home → Invite, a code is created (SMS, e-mail, link), shown by Session, resent, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class InviteCodeTest {
	/**
	 * The backend that Host.startApp returns; the tests read the requests it recorded.
	 */
	private Backend backend;

	@Before
	public void registeredAgent() throws Exception {
		backend = Host.startApp();
		// Use case 7 offers SMS, e-mail and link, and deletes its code automatically. The
		// end-of-call test below uses this use case.
		backend.put("v2/usecases", "7", json("{'type':'usecases','attributes':{'name':'Support','call-distribution':'code',"
				+ "'send-sms':true,'send-email':true,'show-url':true,'pincode-deleted-auto':true,'agent':{},'guest':{}}}"));
		// Use case 9 offers only e-mail, so its invite screen hides the SMS choice.
		backend.put("v2/usecases", "9", json("{'type':'usecases','attributes':{'name':'Claims','call-distribution':'code','send-email':true}}"));
		// the guest product's use case is offered too, but it distributes its calls through a queue
		backend.put("v2/usecases", "8", json("{'type':'usecases','attributes':{'name':'Queue','call-distribution':'acd','show-url':true}}"));
		// Product p1 is the only way to use case 8.
		backend.put("v2/products", "p1", json("{'type':'products','attributes':{'hash-value':'h1'},"
				+ "'relationships':{'usecase':{'data':{'type':'usecases','id':'8'}}}}"));
		backend.put("v2/providers", "pr1", json("{'type':'providers','attributes':{'name':'Acme','webapp-id':'acme-app'}}"));
		backend.put("v2/identity", "ann", json("{'type':'identities','attributes':{'login':'ann','displayname':'Ann Agent','email-address':'ann@example.org'},"
				+ "'relationships':{'usecases':{'data':[{'type':'usecases','id':'7'},{'type':'usecases','id':'9'}]},"
				+ "'guest-product':{'data':{'type':'products','id':'p1'}},'provider':{'data':{'type':'providers','id':'pr1'}}}}"));
		// The agent registers as the program does: the activation link it was sent opens the app.
		Agents.activate("ann@example.org");
	}

	@After
	public void stop() {
		Host.stop();
	}

	@Test
	public void smsCodeIsCreatedStoredAndShownBySession() throws Exception {
		// The network country "fr" reaches the pincode POST uppercased, as FR.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class)).setNetworkCountryIso("fr");
		Activity invite = invite();
		invite.findViewById(R.id.agentStartMediaSmsRadioButton).performClick();
		((EditText) invite.findViewById(R.id.invite_sms_input)).setText("0612345678");
		((EditText) invite.findViewById(R.id.invite_reference_input)).setText("CASE-42");
		Activity session = create(invite);

		// The last POST's data object; attr reads its attributes.
		JsonObject sent = body(backend.last("POST", "v2/pincodes"));
		assertEquals("sms", attr(sent, "media"));
		assertEquals("0612345678", attr(sent, "destination"));
		assertEquals("FR", attr(sent, "country"));
		assertEquals("7", sent.getAsJsonObject("relationships").getAsJsonObject("usecase").getAsJsonObject("data").get("id").getAsString());
		// The id the backend gave the created pincode is the value stored in preferences and shown
		// by the session screen.
		String id = backend.all("v2/pincodes").get(0).get("id").getAsString();
		Code stored = Universal.instance.preferences.getCode();
		assertEquals(id, stored.value);
		assertEquals("7", stored.usecaseId);
		// The invite screen finishes once it has started the session screen.
		assertTrue(invite.isFinishing());
		assertTrue(Screens.visibleTexts(session).containsAll(java.util.Arrays.asList("Support", id, "CASE-42")));
	}

	@Test
	public void emailCodeIsCreatedForTheUsecaseChosenInTheMenu() throws Exception {
		Activity invite = invite();
		chooseUsecase(invite, "Claims");
		// The SMS choice is hidden once use case 9 is chosen.
		assertEquals(View.GONE, invite.findViewById(R.id.agentStartMediaSmsRadioButton).getVisibility());
		invite.findViewById(R.id.agentStartMediaEmailRadioButton).performClick();
		((EditText) invite.findViewById(R.id.invite_email_input)).setText("guest@example.org");
		Activity session = create(invite);

		JsonObject sent = body(backend.last("POST", "v2/pincodes"));
		assertEquals("email", attr(sent, "media"));
		assertEquals("guest@example.org", attr(sent, "destination"));
		// E-mail codes carry no country attribute.
		assertNull(attr(sent, "country"));
		assertEquals("9", Universal.instance.preferences.getCode().usecaseId);
		assertTrue(Screens.visibleTexts(session).containsAll(java.util.Arrays.asList("Claims", Universal.instance.preferences.getCode().value)));
	}

	@Test
	public void linkCodeNeedsNoDestination() throws Exception {
		Activity invite = invite();
		// Send stays disabled until a media is chosen. The link needs no destination, so choosing
		// it enables send at once.
		assertFalse(invite.findViewById(R.id.invite_send).isEnabled());
		invite.findViewById(R.id.agentStartMediaUrlRadioButton).performClick();
		assertTrue(invite.findViewById(R.id.invite_send).isEnabled());
		Activity session = create(invite);

		JsonObject sent = body(backend.last("POST", "v2/pincodes"));
		assertEquals("url", attr(sent, "media"));
		assertNull(attr(sent, "destination"));
		assertTrue(Screens.visibleTexts(session).contains(Universal.instance.preferences.getCode().value));
	}

	@Test
	public void failedCreationShowsTheErrorAfterItsMinimumDelay() throws Exception {
		Activity invite = invite();
		invite.findViewById(R.id.agentStartMediaUrlRadioButton).performClick();
		// With the backend closed, the creation request fails.
		backend.close(); // the server can't be reached
		// Clock time is taken before the click. The idle below then covers only what remains of
		// MIN_DISPLAY_TIME after the time Push.settle already used.
		long start = SystemClock.elapsedRealtime();
		invite.findViewById(R.id.invite_send).performClick();
		Push.settle();

		View error = invite.findViewById(R.id.invite_error);
		// The failure is known by now, but the error stays hidden until the minimum display delay
		// has passed.
		assertEquals(View.GONE, error.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InviteActivity.InviteErrorListener.MIN_DISPLAY_TIME - (SystemClock.elapsedRealtime() - start)));
		assertEquals(View.VISIBLE, error.getVisibility());
		// After the error, send is enabled again, no screen was started and no code was stored.
		assertTrue(invite.findViewById(R.id.invite_send).isEnabled());
		assertNull(shadowOf(invite).getNextStartedActivity());
		assertNull(Universal.instance.preferences.getCode());
	}

	@Test
	public void aUsecaseThatQueuesItsCallsGetsNoCode() throws Exception {
		Activity invite = invite();
		chooseUsecase(invite, "Queue");
		invite.findViewById(R.id.agentStartMediaUrlRadioButton).performClick();
		invite.findViewById(R.id.invite_send).performClick();
		Push.settle();

		// A queued use case never posts a pincode, yet the error still appears, after the full
		// minimum delay.
		assertNull(backend.last("POST", "v2/pincodes"));
		assertEquals(View.GONE, invite.findViewById(R.id.invite_error).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InviteActivity.InviteErrorListener.MIN_DISPLAY_TIME));
		assertEquals(View.VISIBLE, invite.findViewById(R.id.invite_error).getVisibility());
	}

	@Test
	public void destinationsArePickedFromContacts() throws Exception {
		Contacts.install();
		Uri phone = Contacts.addPhone("Gus Guest", "+33 6 12 34 56 78");
		Uri email = Contacts.addEmail("Gus Guest", "gus@example.org");
		Activity invite = invite();

		// phone: the first pick asks for the contacts permission, then goes on once it is granted
		invite.findViewById(R.id.agentStartMediaSmsRadioButton).performClick();
		EditText sms = invite.findViewById(R.id.invite_sms_input);
		touchContactIcon(sms);
		// The first touch on the icon only requests READ_CONTACTS. The pick goes on once the
		// result comes back with a matching request code.
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(invite).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		invite.onRequestPermissionsResult(shadowOf(invite).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertNotNull(Contacts.choose(invite, phone));
		assertEquals("+33 6 12 34 56 78", sms.getText().toString());

		// e-mail, permission granted
		invite.findViewById(R.id.agentStartMediaEmailRadioButton).performClick();
		EditText mail = invite.findViewById(R.id.invite_email_input);
		// READ_CONTACTS was granted above, so this touch goes straight to the contact pick.
		touchContactIcon(mail);
		assertNotNull(Contacts.choose(invite, email));
		assertEquals("gus@example.org", mail.getText().toString());
		// A filled e-mail input enables send.
		assertTrue(invite.findViewById(R.id.invite_send).isEnabled());
	}

	@Test
	public void sessionResendsTheCode() throws Exception {
		Activity invite = invite();
		invite.findViewById(R.id.agentStartMediaSmsRadioButton).performClick();
		((EditText) invite.findViewById(R.id.invite_sms_input)).setText("+33612345678");
		Activity session = create(invite);
		String id = Universal.instance.preferences.getCode().value;
		// The resent label is absent until the first resend.
		assertFalse(Screens.visibleTexts(session).contains(session.getString(R.string.session_resent)));

		session.findViewById(R.id.session_resend).performClick();
		Push.settle();

		// A resend is a PATCH of the code's own resource with the action "resend". It also sets
		// the stored code's resent flag, and the button stays usable.
		Backend.Exchange patch = backend.last("PATCH", "v2/pincodes/" + id);
		assertNotNull(patch);
		assertEquals("resend", attr(body(patch), "action"));
		assertTrue(Universal.instance.preferences.getCode().resent);
		assertTrue(Screens.visibleTexts(session).contains(session.getString(R.string.session_resent)));
		assertTrue(session.findViewById(R.id.session_resend).isEnabled());
	}

	@Test
	public void theCodeIsDeletedWhenItsCallEnds() throws Exception {
		Activity invite = invite();
		invite.findViewById(R.id.agentStartMediaUrlRadioButton).performClick();
		Activity session = create(invite);
		String value = Universal.instance.preferences.getCode().value;

		// the guest is ready: the agent accepts from the notification and calls the guest (permissions granted)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
		Push.send(java.util.Collections.singletonMap("guest-ready", "{\"pincode\":\"" + value
				+ "\",\"usecase\":7,\"rtcc-token\":\"rt-1\",\"guest-uid\":\"guest-1\",\"case-report-id\":\"cr-1\"}"));
		// The ready notification is the only one posted; action 0 accepts.
		Notification ready = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		ready.actions[0].actionIntent.send();
		// The call is up once Engine.callId() is no longer -1. While it runs, no pincode has been
		// deleted.
		Engine.await(() -> Engine.callId() != -1);
		assertNull(backend.last("DELETE", "v2/pincodes/.*"));

		Engine.hangUp(); // the guest ends the call
		// The hang-up makes the app delete exactly this code.
		Engine.await(() -> backend.last("DELETE", "v2/pincodes/" + value) != null);
		Push.settle();
		// The backend no longer holds the code, preferences no longer hold it, and the open
		// session screen shows the no-code text with resend hidden.
		assertNull(backend.get("v2/pincodes", value));
		assertNull(Universal.instance.preferences.getCode());
		String gone = session.getString(R.string.session_no_code);
		assertEquals(gone, ((android.widget.TextView) session.findViewById(R.id.session_code)).getText().toString());
		assertEquals(View.GONE, session.findViewById(R.id.session_resend).getVisibility());
		// and from Home, the current session is gone too (the call's own screens, started meanwhile, are not run here)
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			Screens.idle();
		}
		Activity home = Screens.launch(Screens.intentFor(null));
		home.findViewById(R.id.home_session).performClick();
		assertTrue(Screens.visibleTexts(Screens.launch(shadowOf(home).getNextStartedActivity())).contains(gone));
	}

	// --- helpers ---

	/** Home (the launcher) → Invite. */
	private Activity invite() throws Exception {
		Activity home = Screens.launch(Screens.intentFor(null));
		assertTrue(home instanceof HomeActivity);
		home.findViewById(R.id.home_invite).performClick();
		Activity invite = Screens.launch(shadowOf(home).getNextStartedActivity());
		assertTrue(invite instanceof InviteActivity);
		return invite;
	}

	/** Opens the use-case menu and picks the named item, as a tap on it does. */
	private static void chooseUsecase(Activity invite, String name) {
		View anchor = invite.findViewById(R.id.invite_usecase);
		anchor.performClick();
		// The menu comes from the anchor's click listener. performIdentifierAction runs an item as
		// a tap would, and every item with the name is run.
		android.view.Menu menu = ((app.listeners.InviteMenuAnchorClickListener) shadowOf(anchor).getOnClickListener()).menuPopupHelper.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares the String with the title's CharSequence.
			if (name.contentEquals(menu.getItem(i).getTitle())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
		// Idling lets the choice reach the anchor's text before the assert.
		Screens.idle();
		assertEquals(name, ((android.widget.TextView) anchor).getText().toString());
	}

	/** Clicks "create the code", waits for the backend's answer and opens the screen the invite screen started. */
	private Activity create(Activity invite) throws Exception {
		invite.findViewById(R.id.invite_send).performClick();
		// Push.settle lets the request and its answer run before the started screen is read.
		Push.settle();
		Intent next = shadowOf(invite).getNextStartedActivity();
		assertNotNull("no screen started after the code was created", next);
		return Screens.launch(next);
	}

	private static void touchContactIcon(EditText input) {
		// The touch is one pixel inside the input's right edge, at y 1; a down and an up make a
		// tap.
		int x = input.getRight() - 1;
		input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
		Screens.idle();
	}

	private static JsonObject body(Backend.Exchange exchange) {
		// The resource is the body's top-level "data" object.
		return JsonParser.parseString(exchange.bodyText()).getAsJsonObject().getAsJsonObject("data");
	}

	private static String attr(JsonObject resource, String name) {
		JsonObject attributes = resource.getAsJsonObject("attributes");
		// An attribute that is absent or JSON null both give null, so assertNull covers either
		// case.
		return attributes.has(name) && !attributes.get(name).isJsonNull() ? attributes.get(name).getAsString() : null;
	}
}
