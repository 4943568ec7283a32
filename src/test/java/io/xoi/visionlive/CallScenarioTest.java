package io.xoi.visionlive;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.SurveyActivity;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.ui.UniversalDisplayName;
import com.sun.net.httpserver.HttpServer;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import app.call.AppContext;
import app.call.Universal;
import app.permission.Permissions;
import host.Backend;
import host.Engine;
import host.Host;
import host.Screens;
import usecase.ReferenceConfig;

import static io.xoi.visionlive.AgentFixtures.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call scenarios. A guest opens a session link (UniversalDeeplinkReceiver): the reference is fetched,
 * the loading screen asks the consent and the display name, the permissions are asked, the engine is connected and
 * the call the reference names comes to be active. An agent accepts a guest-ready push and calls the guest.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScenarioTest {
	private static final String CONSENT = ",'guestConsents':[{'id':4,'title':'Recording','description':'The call is recorded',"
			+ "'link_label':'Terms','eula_link':'https://example.com/eula','accept_label':'Accept','decline_label':'Refuse'}]";

	private Backend backend;
	private Application app;

	@Before
	public void startApp() throws Exception {
		backend = Host.startApp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopApp() {
		Host.stop();
	}

	/** Consent, display name, permissions, then the pincode call (POST v2/calls) the agent makes active. */
	@Test
	public void guestJoinsThePincodeCallThroughConsentNameAndPermissions() throws Exception {
		InCall.putReference(",'display_name_mode':'optional'", ",'call_distribution':2,'guest_consent':4", "", "", "", CONSENT);
		Activity loading = Screens.launch(Screens.intentFor(InCall.LINK + "?pin=123456"));

		Engine.await(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(Screens.visibleTexts(loading).containsAll(Arrays.asList("Recording", "The call is recorded", "Accept", "Refuse")));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UniversalDisplayName form = loading.findViewById(R.id.display);
		Engine.await(() -> form.getVisibility() == View.VISIBLE);
		Engine.await(() -> "consent-accepted".equals(lastCaseReport().get("state").getAsString()));

		form.displayNameEdit.setText("Jane");
		form.okButton.performClick();
		Intent prompt = InCall.awaitStarted(PermissionsActivity.class);
		InCall.grantAsked(Screens.launch(prompt));
		Engine.await(() -> backend.last("POST", "v2/calls") != null);

		Backend.Exchange calls = backend.last("POST", "v2/calls");
		assertEquals("Bearer REF1", calls.headers.get("x-authorization-hash"));
		JsonObject attributes = AgentFixtures.attributes(calls);
		assertEquals("123456", attributes.get("pincode").getAsString());
		assertEquals("connected", attributes.get("state").getAsString());
		assertEquals("123456", Engine.last("nAuthenticateSixDigits").arg(1));
		assertEquals("Jane", Engine.last("nSetDisplayName").arg(0));
		assertEquals("Jane", lastCaseReport().get("display_name").getAsString());
		Engine.ring("Agent");
		awaitCallScreen();
	}

	/**
	 * A use case whose live translation asks the guest to confirm the spoken language: the display-name form
	 * offers the languages the backend lists, the use case's first; the chosen one is the engine's.
	 */
	@Test
	public void guestConfirmsTheSpokenLanguageOnTheDisplayNameForm() throws Exception {
		backend.put("v3/spokenLanguages", "de-DE", json("{'type':'spokenLanguages','attributes':{'code':'de-DE','name':'Deutsch'}}"));
		backend.put("v3/spokenLanguages", "fr-FR", json("{'type':'spokenLanguages','attributes':{'code':'fr-FR','name':'Français'}}"));
		InCall.putReference("", ",'call_distribution':0,'live_translation':1,'attendee_language':'fr-FR','attendee_language_mode':'confirmation'", "", "", "", "");
		Activity loading = join(InCall.LINK);
		UniversalDisplayName form = loading.findViewById(R.id.display);
		Engine.await(() -> form.getVisibility() == View.VISIBLE);

		assertEquals(View.GONE, form.displayNameLayout.getVisibility());
		assertEquals(2, form.languageSpinner.getCount());
		assertEquals("Français", form.languageSpinner.getSelectedItem());
		form.languageSpinner.setSelection(0);
		form.okButton.performClick();
		Engine.await(() -> !Engine.calls("nAcdRequest").isEmpty());
		assertEquals("de-DE", Engine.last("nConnect").arg(8));
	}

	/** The engine's ACD queue; the loading screen shows the place in the queue until an agent takes the call. */
	@Test
	public void guestWaitsInTheAcdQueueShownOnTheLoadingScreen() throws Exception {
		InCall.putReference("", ",'call_distribution':0", "", "", "", "");
		Activity loading = join(InCall.LINK);
		Engine.await(() -> !Engine.calls("nAcdRequest").isEmpty());

		Engine.acdQueue(2, 5);
		Engine.settle();
		assertTrue(Screens.visibleTexts(loading).contains(app.getString(R.string.universal_acd_message_queue, 2, 5)));
		Engine.acdReady("agent-1", "Agent");
		Engine.settle();
		assertTrue(Screens.visibleTexts(loading).contains(app.getString(R.string.universal_acd_message_ready)));
		awaitCallScreen();
	}

	/** A reference that lists customizations its configuration doesn't hold is read, with none of them. */
	@Test
	public void referenceListingCustomizationsTheConfigurationLacksIsRead() throws Exception {
		ReferenceConfig config = ReferenceConfig.parse("REF1", "{\"reference\":{\"id\":\"REF1\",\"customizations\":[9]}}");
		assertEquals(Arrays.asList(), config.customizations);
	}

	/** An external ACD: the agent request is posted, the wait shown, and the external agent's call answered. */
	@Test
	public void guestRequestsAnAgentFromTheExternalAcd() throws Exception {
		InCall.putReference(",'customizations':[9]", ",'call_distribution':0", "", "", "", ",'customizations':[{'id':9,'name':'attendee_acd_external','value':'partner-1'}]");
		Activity loading = join(InCall.LINK);
		Engine.await(() -> backend.last("POST", "v1.7/external/agentRequests") != null);

		Backend.Exchange request = backend.last("POST", "v1.7/external/agentRequests");
		assertEquals("Token reference=\"REF1\"", request.headers.get("x-authorization"));
		JsonObject body = JsonParser.parseString(request.bodyText()).getAsJsonObject().getAsJsonObject("agent_request");
		assertEquals("partner-1", body.get("partner").getAsString());
		assertEquals("attendee_request", body.get("status").getAsString());
		assertEquals(7, body.get("usecase").getAsInt());
		assertEquals(caseReportId(), body.get("case").getAsString());
		Engine.await(() -> Screens.visibleTexts(loading).contains(app.getString(R.string.universal_acd_message_estimated_wait_time, "00:00")));
		Engine.ring("Agent");
		awaitCallScreen();
	}

	/** The external ACD named by a full URL: the request goes there, and so does its cancel when the guest stops. */
	@Test
	public void externalAcdAtAFullUrlIsCancelledThereWhenTheGuestStops() throws Exception {
		String partner = backend.baseUrl() + "partner/agentRequests";
		InCall.putReference(",'customizations':[9]", ",'call_distribution':0", "", "", "", ",'customizations':[{'id':9,'name':'attendee_acd_external','value':'" + partner + "'}]");
		join(InCall.LINK);
		Engine.await(() -> backend.last("POST", "partner/agentRequests") != null);
		String id = backend.all("partner/agentRequests").get(0).get("id").getAsString();

		stopFromNotification();
		Engine.await(() -> backend.last("PATCH", "partner/agentRequests") != null);
		assertEquals("attendee_cancel", backend.get("partner/agentRequests", id).get("status").getAsString());
		assertScenarioEnded();
	}

	/** The external ACD answers the request with 410 and the request in its body: its status is shown, the step goes on. */
	@Test
	public void externalAcdGoneAnswerStillCarriesTheRequest() throws Exception {
		HttpServer partner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] gone = "{\"agent_request\":{\"id\":\"r1\",\"status\":\"waiting_time\",\"waiting_time\":125}}".getBytes(StandardCharsets.UTF_8);
		partner.createContext("/", http -> {
			http.getResponseHeaders().set("Content-Type", "application/json");
			http.sendResponseHeaders(410, gone.length);
			http.getResponseBody().write(gone);
			http.close();
		});
		partner.start();
		try {
			String url = "http://127.0.0.1:" + partner.getAddress().getPort() + "/agentRequests";
			InCall.putReference(",'customizations':[9]", ",'call_distribution':0", "", "", "", ",'customizations':[{'id':9,'name':'attendee_acd_external','value':'" + url + "'}]");
			Activity loading = join(InCall.LINK);
			Engine.await(() -> Screens.visibleTexts(loading).contains(app.getString(R.string.universal_acd_message_estimated_wait_time, "02:05")));
			assertEquals(Scenario.State.ACTIVE, Universal.instance.scenarioManager.getStatus());
		} finally {
			partner.stop(0);
		}
	}

	/** A conference invitation: the guest joins the invited conference's meeting point as an attendee. */
	@Test
	public void attendeeJoinsTheMeetingPointOfItsConferenceInvitation() throws Exception {
		InCall.putReference("", ",'call_distribution':2", "", "", "", "");
		backend.putDocument("v1.7/external/conferenceInvitations/42", json("{'conferenceInvitation':{'id':42,'conference':5,'suffix':'s1'},"
				+ "'conferences':[{'id':4,'host':8,'case_id':'case-4','mpi':'mp-4'},{'id':5,'host':8,'case_id':'case-5','mpi':'mp-5','expired':null}],"
				+ "'members':[{'id':8,'login':'host-login'}]}"));
		backend.put("v1.7/external/case-reports", "case-5", json("{'state':'host-connected'}"));
		Engine.hostMeetingPoint("mp-5", "host-login", "Host");
		join(InCall.LINK + "?invitation=42");
		Engine.await(() -> !Engine.calls("nControlMeetingPoint").isEmpty());

		assertEquals("mp-5", Engine.last("nControlMeetingPoint").arg(0));
		assertEquals(42, backend.get("v1.7/external/case-reports", "case-5").getAsJsonObject("attendee").get("invitation").getAsInt());
		Engine.acceptJoin("mp-5");
		awaitCallScreen();
		assertEquals("mp-5", Engine.last("nCreateCallAttendee").arg(0));
	}

	/** Refusing the consent ends the scenario: the refusal is reported and the engine is never connected. */
	@Test
	public void refusedConsentEndsTheScenario() throws Exception {
		InCall.putReference("", ",'call_distribution':0,'guest_consent':4", "", "", "", CONSENT);
		Activity loading = join(InCall.LINK);
		Engine.await(() -> ShadowDialog.getLatestDialog() != null);

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Engine.await(() -> "consent-denied".equals(lastCaseReport().get("state").getAsString()));
		assertScenarioEnded();
		assertTrue(loading.isFinishing());
		assertTrue(Engine.calls("nConnect").isEmpty());
	}

	/** The agent accepts a guest-ready push: the use case is fetched, permissions asked, and the guest called. */
	@Test
	public void agentAcceptsAGuestReadyPushAndCallsTheGuest() throws Exception {
		InCall.agentWithCode("{'name':'Support','call-distribution':'code','guest':{}}", "");
		InCall.acceptGuestReady();
		Engine.await(() -> backend.last("GET", "v2/usecases/7") != null);

		InCall.grantAsked(Screens.launch(InCall.awaitStarted(PermissionsActivity.class)));
		Engine.await(() -> !Engine.calls("nCreateCall").isEmpty());
		assertEquals("app123", Engine.last("nAuthenticateInternal").arg(0));
		assertEquals("rtcc-token", Engine.last("nAuthenticateInternal").arg(1));
		assertEquals("Ann Agent", Engine.last("nSetDisplayName").arg(0));
		assertEquals("guest-1", Engine.last("nCreateCall").arg(0));
		awaitCallScreen();
	}

	/**
	 * A direct call asks the link's uid over the data channel; its call is answered. The scenario's
	 * foreground notification tells the connection, then the call; its action hangs up and ends the scenario.
	 */
	@Test
	public void notificationFollowsTheScenarioAndItsActionEndsIt() throws Exception {
		InCall.putReference("", ",'call_distribution':1", "", "", "", "");
		join(InCall.LINK + "?uid=agent-7");
		Engine.await(() -> !Engine.received().isEmpty());
		ScenarioService service = Universal.instance.scenarioManager.scenario.service;

		Engine.Message request = Engine.received().get(0);
		assertEquals("agent-7", request.uid);
		assertTrue(request.text().startsWith("@DIRECT_REQUEST@{"));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.universal_notification_title_connecting), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.universal_notification_action_abort), notification.actions[0].title.toString());
		Engine.ring("Agent");
		awaitCallScreen();
		notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.universal_notification_title_active), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.universal_notification_action_hangup), notification.actions[0].title.toString());

		stopFromNotification();
		assertScenarioEnded();
		assertEquals("the call is hung up", Call.CallAction.STOP.code, Engine.last("nSendCallControl").arg(0));
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	/** No call within a minute: the scenario stops and the link's call-not-started URL is opened. */
	@Test
	public void noCallWithinAMinuteOpensTheCallNotStartedUrl() throws Exception {
		InCall.putReference("", ",'call_distribution':0", "", "", "", "");
		Activity loading = join(InCall.LINK + "?callNotStartedUrl=https%3A%2F%2Fexample.com%2Fmissed");
		Engine.await(() -> !Engine.calls("nAcdRequest").isEmpty());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Engine.settle();
		Intent browser = shadowOf(loading).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/missed?reason=missed", browser.getDataString());
		assertEquals("Call request time out. Please try again later.", ShadowToast.getTextOfLatestToast());
		Engine.await(() -> !Engine.calls("nAcdCancel").isEmpty());
		assertScenarioEnded();
	}

	/** When the call ends, the survey of the guest's use case is offered and opens its URL. */
	@Test
	public void endedCallOffersTheUseCasesSurvey() throws Exception {
		InCall.putReference("", ",'call_distribution':0", ",'survey_mode':'manual','survey_url':'https://survey.example.com/s?case=${case_id}&os=${os_type}',"
				+ "'survey_popup_label':'How was it?','survey_button_label':'Answer'", "", "", "");
		join(InCall.LINK);
		Engine.await(() -> !Engine.calls("nAcdRequest").isEmpty());
		Engine.acdReady("agent-1", "Agent");
		awaitCallScreen();

		Engine.hangUp();
		Activity survey = Screens.launch(InCall.awaitStarted(SurveyActivity.class));
		assertTrue(Screens.visibleTexts(survey).containsAll(Arrays.asList("How was it?", "Answer")));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		Intent browser = shadowOf(survey).getNextStartedActivity();
		assertEquals("https://survey.example.com/s?case=" + caseReportId() + "&os=android", browser.getDataString());
		assertTrue(survey.isFinishing());
		Engine.await(() -> Universal.instance.scenarioManager.getStatus() == Scenario.State.IDLE);
	}

	/** The agent's recorded call: its recording record is created, then marked started and completed. */
	@Test
	public void recordedCallKeepsItsRecordingRecordOnTheBackend() throws Exception {
		InCall.agentWithCode("{'name':'Support','call-distribution':'code','recording':{'autostart':true,'media':'audio_only'},'guest':{}}", "");
		shadowOf(app).grantPermissions(Permissions.getRequiredPermissions(app));
		InCall.acceptGuestReady();
		Engine.await(() -> !Engine.calls("nControlMeetingPoint").isEmpty());

		Engine.requestJoin("mp-1", "guest-1", "Guest");
		Engine.await(() -> !Engine.calls("nStartRecording").isEmpty());
		JsonObject recording = backend.all("v2/recordings").get(0);
		String id = recording.get("id").getAsString();
		assertEquals("file://" + id, Engine.last("nStartRecording").arg(0));
		assertEquals("ref-1", recording.getAsJsonObject("attributes").get("code-reference").getAsString());
		assertEquals("7", recording.getAsJsonObject("relationships").getAsJsonObject("usecase").getAsJsonObject("data").get("id").getAsString());
		Engine.await(() -> "started".equals(recordingStatus(id)));

		Engine.hangUp();
		Engine.await(() -> "completed".equals(recordingStatus(id)));
	}

	/** The reference is unknown to the backend: the scenario ends before any case report or connection. */
	@Test
	public void unknownReferenceEndsTheScenario() throws Exception {
		Activity loading = join("https://app.lanmezo.com/call/REF-X");
		Engine.await(() -> backend.last("GET", "v1.7/attendee/references/REF-X") != null);

		assertScenarioEnded();
		assertTrue(loading.isFinishing());
		assertTrue(backend.all("v1.7/external/case-reports").isEmpty());
		assertTrue(Engine.calls("nConnect").isEmpty());
	}

	/** Denied permissions end the scenario with a message; the engine is never connected. */
	@Test
	public void deniedPermissionsEndTheScenario() throws Exception {
		InCall.putReference("", ",'call_distribution':0", "", "", "", "");
		Activity prompt = InCall.permissionScreen(Screens.launch(Screens.intentFor(InCall.LINK)));

		String[] asked = shadowOf(prompt).getLastRequestedPermission().requestedPermissions;
		int[] denied = new int[asked.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		prompt.onRequestPermissionsResult(shadowOf(prompt).getLastRequestedPermission().requestCode, asked, denied);
		assertScenarioEnded();
		assertEquals(app.getString(R.string.universal_permissions_required_to_start), ShadowToast.getTextOfLatestToast());
		assertTrue(Engine.calls("nConnect").isEmpty());
	}

	/**
	 * A mandatory display name hides the skip button; an empty name is taken as the form's code does: the name is
	 * reported set but empty, and the engine gets the device's name.
	 */
	@Test
	public void mandatoryDisplayNameFormTakesAnEmptyName() throws Exception {
		InCall.putReference(",'display_name_mode':'mandatory'", ",'call_distribution':0", "", "", "", "");
		Activity loading = join(InCall.LINK);
		UniversalDisplayName form = loading.findViewById(R.id.display);
		Engine.await(() -> form.getVisibility() == View.VISIBLE);

		assertEquals(View.GONE, form.skipButton.getVisibility());
		form.okButton.performClick();
		Engine.await(() -> !Engine.calls("nAcdRequest").isEmpty());
		assertEquals("display-name-set", lastCaseReport().get("state").getAsString());
		assertFalse(lastCaseReport().has("display_name"));
		assertEquals(AppContext.defaultDisplayName(app), Engine.last("nSetDisplayName").arg(0));
	}

	/** The agent of a direct call declines it: the scenario ends. */
	@Test
	public void declinedDirectCallEndsTheScenario() throws Exception {
		InCall.putReference("", ",'call_distribution':1", "", "", "", "");
		join(InCall.LINK + "?uid=agent-7");
		Engine.await(() -> !Engine.received().isEmpty());

		Engine.sendOutOfBand("agent-7", 3, "@DIRECT_DECLINE@");
		Engine.await(() -> Universal.instance.scenarioManager.getStatus() == Scenario.State.IDLE);
		assertFalse(Engine.calls("nDisconnect").isEmpty());
	}

	/**
	 * The external ACD tells its request's status over the data channel: a waiting status is shown, a closed service
	 * cancels the request and ends the scenario.
	 */
	@Test
	public void externalAcdStatusFromTheDataChannel() throws Exception {
		InCall.putReference(",'customizations':[9]", ",'call_distribution':0", "", "", "", ",'customizations':[{'id':9,'name':'attendee_acd_external','value':'partner-1'}]");
		Activity loading = join(InCall.LINK);
		Engine.await(() -> backend.last("POST", "v1.7/external/agentRequests") != null);
		String id = backend.all("v1.7/external/agentRequests").get(0).get("id").getAsString();
		Engine.await(() -> Screens.visibleTexts(loading).contains(app.getString(R.string.universal_acd_message_estimated_wait_time, "00:00")));

		Engine.sendOutOfBand("acd", 1, "@INCOMING_REQUEST@{\"id\":\"" + id + "\",\"status\":\"waiting_time\",\"waiting_time\":125}");
		Engine.settle();
		assertTrue(Screens.visibleTexts(loading).contains(app.getString(R.string.universal_acd_message_estimated_wait_time, "02:05")));
		Engine.sendOutOfBand("acd", 2, "@INCOMING_REQUEST@{\"id\":\"" + id + "\",\"status\":\"service_closed\"}");
		Engine.await(() -> backend.last("PATCH", "v1.7/external/agentRequests/" + id) != null);
		assertEquals("attendee_cancel", backend.get("v1.7/external/agentRequests", id).get("status").getAsString());
		assertScenarioEnded();
	}

	// --- the backend's data and the steps of the tests

	/** The guest, who granted the permissions before, opens the link: the loading screen. */
	private Activity join(String link) throws Exception {
		shadowOf(app).grantPermissions(Permissions.getRequiredPermissions(app));
		return Screens.launch(Screens.intentFor(link));
	}

	/** The action of the scenario's notification, delivered to the running scenario service as Android does. */
	private void stopFromNotification() throws Exception {
		ScenarioService service = Universal.instance.scenarioManager.scenario.service;
		Notification notification = shadowOf(service).getLastForegroundNotification();
		service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 1);
	}

	/** Waits until the call is active and the call screen is started. */
	private void awaitCallScreen() {
		Engine.await(() -> Rtcc.instance().call().call != null && Rtcc.instance().call().call.status == Call.CallStatus.ACTIVE);
		InCall.awaitStarted(CallActivity.class);
	}

	private void assertScenarioEnded() {
		Engine.await(() -> Universal.instance.scenarioManager.getStatus() == Scenario.State.IDLE);
		assertNull(Universal.instance.scenarioManager.scenario);
	}

	/** The case report the guest's scenario opened, as the backend holds it now. */
	private JsonObject lastCaseReport() {
		return backend.get("v1.7/external/case-reports", caseReportId());
	}

	private String caseReportId() {
		return backend.all("v1.7/external/case-reports").get(0).get("id").getAsString();
	}

	private String recordingStatus(String id) {
		JsonObject attributes = backend.get("v2/recordings", id).getAsJsonObject("attributes");
		return attributes.has("status") && !attributes.get("status").isJsonNull() ? attributes.get("status").getAsString() : null;
	}
}
