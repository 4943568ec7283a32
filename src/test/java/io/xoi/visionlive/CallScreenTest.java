package io.xoi.visionlive;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;

import host.Backend;
import host.Engine;
import host.Host;
import host.Push;
import host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.agent.api.AuthorizationToken;
import app.agent.api.UsecaseRequests;
import app.call.Universal;
import app.permission.Permissions;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call screen (issue 10), in calls the program starts itself: a guest joins by a deep link with a code and the
 * agent's call rings (engine stand-in), or an agent accepts a guest-ready push and the guest joins the agent's
 * meeting point. CallStep opens the screen when the call is active.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
	/** A guest's reference: the mobile bar holds sound, video, camera switch, share, chat and hang-up. */
	private static final String GUEST_REFERENCE = "{'reference':{'id':'REF1','usecase':7,'provider':3},"
			+ "'usecases':[{'id':7,'call_distribution':2,'name':'Support','guest':1,'agent':2}],"
			+ "'buttons':[{'id':1,'name':'local-sound','position':1},{'id':2,'name':'local-video','position':2},"
			+ "{'id':3,'name':'toggle-camera','position':3},{'id':4,'name':'local-share','position':4},"
			+ "{'id':5,'name':'open-chat','position':5},{'id':6,'name':'local-hangup','position':6}],"
			+ "'bars':[{'id':10,'name':'mobile-bar','buttons':[1,2,3,4,5,6]}],"
			+ "'guests':[{'id':1,'bars':[10]}],'agents':[{'id':2}],"
			+ "'providers':[{'id':3,'webapp_id':'app123','annotations_url':'%sannotations/settings.json'}]}";

	private Backend backend;
	private Application app;
	private ActivityController<CallActivity> controller;

	@Before
	public void startApp() throws Exception {
		backend = Host.startApp();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Permissions.getRequiredPermissions(app));
	}

	@After
	public void stopApp() {
		Host.stop();
	}

	// Job 1: the guest's call screen shows its camera, sent to the other side, the remote video, and the guest's bar.
	@Test
	public void guestScreenShowsItsCameraTheRemoteVideoAndTheGuestBar() throws Exception {
		CallActivity screen = guestCall();

		assertEquals(List.of(CallButton.MICRO, CallButton.VIDEO, CallButton.VIDEO_SOURCE, CallButton.SHARE_STOP,
				CallButton.SHARE_MEDIA, CallButton.MESSAGES, CallButton.HANGUP), buttons(screen.localCallBar));
		assertEquals(View.GONE, screen.remoteCallBar.getVisibility());
		assertEquals(screen.cameraView, screen.call.audioHandler.getProducer());
		assertTrue(sent().contains("RTCCSTARTEDCAMERA"));

		Engine.videoFrame(7, 64, 48, Color.RED);
		Engine.await(() -> screen.consumerView.getBitmap() != null);
		assertEquals(screen.consumerView, screen.call.participant.getVideoConsumer());
		assertEquals(Color.RED, screen.consumerView.getBitmap().getPixel(10, 10));
	}

	// Job 1: the agent's screen has its own bar and the bar driving the guest's device; in a conference the first
	// participant of the floor is the main video and the others are thumbnails.
	@Test
	public void agentScreenHasBothBarsAndThumbnailsOfTheOtherParticipants() throws Exception {
		CallActivity screen = agentCall();

		assertEquals(List.of(CallButton.MICRO, CallButton.HANGUP), buttons(screen.localCallBar));
		assertEquals(View.VISIBLE, screen.remoteCallBar.getVisibility());
		assertEquals(List.of(CallButton.MICRO, CallButton.VIDEO, CallButton.VIDEO_SOURCE, CallButton.FLASH, CallButton.GEOLOCATION),
				buttons(screen.remoteCallBar));

		Engine.participants(Engine.party(2, "guest-1", "Guest"), Engine.party(3, "expert-1", "Expert"));
		Engine.floor(1, 3, 2);
		Engine.settle();
		System.out.println("DBG floor=" + java.util.Arrays.toString(call().statsCollector.floor) + " parts=" + call().statsCollector.participants + " self=" + call().statsCollector.self.id + " strip=" + screen.consumerThumbnails.contentView.getChildCount() + " conf=" + call().isConference() + " finishing=" + screen.isFinishing());
		Engine.await(() -> screen.consumerThumbnails.contentView.getChildCount() == 1);
		assertEquals(screen.consumerView, call().statsCollector.participants.get(3).getVideoConsumer());
		assertEquals(screen.consumerThumbnails.contentView.getChildAt(0), call().statsCollector.participants.get(2).getVideoConsumer());
	}

	// ---- the calls the program starts

	/** A guest joins by a deep link with a code; the agent's call rings and the guest's app answers it. */
	private CallActivity guestCall() throws Exception {
		backend.putDocument("v1.7/attendee/references/REF1",
				JsonParser.parseString(String.format(GUEST_REFERENCE, backend.baseUrl()).replace('\'', '"')));
		Screens.launch(Screens.intentFor("https://app.lanmezo.com/call/REF1?pin=123456"));
		Engine.ring("Agent");
		return callScreen();
	}

	/**
	 * An agent registered with a code accepts the guest-ready push; the agent hosts the code's meeting point and the
	 * guest joins it.
	 */
	private CallActivity agentCall() throws Exception {
		backend.put("v2/authorization-tokens", "agent-token", json("{'type':'authorization-tokens','attributes':{}}"));
		backend.put("v2/providers", "3", json("{'type':'providers','attributes':{'webapp-id':'app123'}}"));
		backend.put("v2/identity", "agent-token", json("{'type':'identities','attributes':{'login':'agent','displayname':'Ann Agent'},"
				+ "'relationships':{'provider':{'data':{'type':'providers','id':'3'}}}}"));
		backend.put("v1.7/user/case-reports", "cr-1", json("{'state':'guest-reference-fetched'}"));
		backend.put("v2/usecases", "7", json("{'type':'usecases','attributes':{'name':'Support','call-distribution':'code',"
				+ "'bars':[{'role':'local','buttons':[{'role':'micro','position':1},{'role':'hangup','position':2}]},"
				+ "{'role':'remote','buttons':[{'role':'micro','position':1},{'role':'video','position':2},{'role':'video-source','position':3},"
				+ "{'role':'flash','position':4},{'role':'geolocation','position':5}]}],'agent':{},'guest':{}}}"));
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
		Push.send(Map.of("pincode-created", "{'id':'123456'}".replace('\'', '"')));
		Push.send(Map.of("guest-ready", "{'pincode':'123456','usecase':7,'rtcc-token':'rt','guest-uid':'guest-1','case-report-id':'cr-1'}".replace('\'', '"')));
		// the agent accepts from the notification
		for (android.app.Notification notification : shadowOf((android.app.NotificationManager) app.getSystemService(
				android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (notification.actions != null && notification.actions.length == 2) {
				notification.actions[0].actionIntent.send();
			}
		}
		Push.settle();
		Engine.requestJoin("mp-1", "guest-1", "Guest");
		return callScreen();
	}

	private static JsonObject json(String text) {
		return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
	}

	/** CallStep opens the call screen once the call is active; the camera view gets its surface from the window. */
	private CallActivity callScreen() {
		Engine.await(() -> call() != null && call().status == Call.CallStatus.ACTIVE);
		Intent intent = null;
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(CallActivity.class.getName())) {
				intent = next;
			}
		}
		assertNotNull("the call screen is started", intent);
		controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
		CallActivity screen = controller.get();
		// Robolectric draws no hardware layers, so the window system's part is played here.
		screen.cameraView.onSurfaceTextureAvailable(new SurfaceTexture(0), screen.cameraView.getWidth(), screen.cameraView.getHeight());
		Engine.await(() -> sent().contains("RTCCSTARTEDCAMERA"));
		return screen;
	}

	private static Call call() {
		return Rtcc.instance().call().call;
	}

	/** The in-band data-channel messages the app sent. */
	private static List<String> sent() {
		List<String> texts = new ArrayList<>();
		for (Engine.Message message : Engine.received()) {
			if (message.uid == null) {
				texts.add(message.text());
			}
		}
		return texts;
	}

	private static List<CallButton> buttons(CallButtonBar bar) {
		List<CallButton> buttons = new ArrayList<>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			buttons.add(((com.lanmezo.universal.internal.view.CallButtonImageView) bar.getChildAt(i)).getType());
		}
		return buttons;
	}
}
