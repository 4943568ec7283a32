/*
 * Robolectric tests of the call screen driven through Engine, a Backend from Host.startApp, and
 * the InCall and Screens helpers. Each test first builds a call with guestCall or agentCall. Both
 * end in callScreen, which stores the ActivityController in controller. The test then clicks bar
 * buttons or pushes in-band texts and engine events, and uses Engine.await to wait for the screen,
 * the engine calls or the sent messages to change. The fields hold the backend, the application
 * and the controller, so startApp must run before a call is built and stopApp after each test.
 */
package io.xoi.visionlive;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;

import host.Backend;
import host.Engine;
import host.Host;
import host.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.call.Universal;
import app.permission.Permissions;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call screen, in calls the program starts itself: a guest joins by a deep link with a code and the
 * agent's call rings (engine stand-in), or an agent accepts a guest-ready push and the guest joins the agent's
 * meeting point. CallStep opens the screen when the call is active.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
	/** The guest's mobile bar holds sound, video, camera switch, share, chat and hang-up. */
	private static final String GUEST_BAR = ",'buttons':[{'id':1,'name':'local-sound','position':1},{'id':2,'name':'local-video','position':2},"
			+ "{'id':3,'name':'toggle-camera','position':3},{'id':4,'name':'local-share','position':4},"
			+ "{'id':5,'name':'open-chat','position':5},{'id':6,'name':'local-hangup','position':6}],"
			+ "'bars':[{'id':10,'name':'mobile-bar','buttons':[1,2,3,4,5,6]}]";

	/**
	 * Set in startApp; guestCall reads its base URL for the annotations setting and waits for its
	 * last POST to v2/calls.
	 */
	private Backend backend;
	private Application app;
	/**
	 * Set only by callScreen; the overlay test drives the same activity instance through it with
	 * pause, stop, newIntent, restart and resume.
	 */
	private ActivityController<CallActivity> controller;

	@Before
	public void startApp() throws Exception {
		backend = Host.startApp();
		app = RuntimeEnvironment.getApplication();
		// Grants every permission the app lists as required, so the tests start the call with
		// those permissions already held.
		shadowOf(app).grantPermissions(Permissions.getRequiredPermissions(app));
	}

	@After
	public void stopApp() {
		// Stops the host after each test so the next one starts again from Host.startApp.
		Host.stop();
	}

	// The guest's call screen shows its camera, sent to the other side, the remote video, and the guest's bar.
	@Test
	public void guestScreenShowsItsCameraTheRemoteVideoAndTheGuestBar() throws Exception {
		CallActivity screen = guestCall();

		// GUEST_BAR has six entries but seven buttons are expected: the local-share entry appears
		// as two, SHARE_STOP and SHARE_MEDIA. The order is the bar's child order, which is how
		// buttons() reads it.
		assertEquals(List.of(CallButton.MICRO, CallButton.VIDEO, CallButton.VIDEO_SOURCE, CallButton.SHARE_STOP,
				CallButton.SHARE_MEDIA, CallButton.MESSAGES, CallButton.HANGUP), buttons(screen.localCallBar));
		// The guest has no bar for driving the other device, so the remote bar is hidden.
		assertEquals(View.GONE, screen.remoteCallBar.getVisibility());
		assertEquals(screen.cameraView, screen.call.videoModule.getProducer());
		// A non-empty result shows that starting the camera was already reported in-band when the
		// call began.
		assertFalse(InCall.sent("RTCCSTARTEDCAMERA").isEmpty());

		// The frame is 64 x 48 and red, so pixel (10, 10) lies inside it and must read red once it
		// is drawn.
		Engine.videoFrame(7, 64, 48, Color.RED);
		// The frame is drawn asynchronously, so the test waits for a bitmap before it reads
		// pixels.
		Engine.await(() -> screen.consumerView.getBitmap() != null);
		assertEquals(screen.consumerView, screen.call.participant.getVideoConsumer());
		assertEquals(Color.RED, screen.consumerView.getBitmap().getPixel(10, 10));
	}

	// The agent's screen has its own bar and the bar driving the guest's device; in a conference the first
	// participant of the floor is the main video and the others are thumbnails.
	@Test
	public void agentScreenHasBothBarsAndThumbnailsOfTheOtherParticipants() throws Exception {
		CallActivity screen = agentCall(true);

		// The local bar follows the agent configuration's local entries by position: micro at 1,
		// hangup at 2.
		assertEquals(List.of(CallButton.MICRO, CallButton.HANGUP), buttons(screen.localCallBar));
		assertEquals(View.VISIBLE, screen.remoteCallBar.getVisibility());
		// The remote bar holds the five remote roles in their configured positions 1 to 5.
		assertEquals(List.of(CallButton.MICRO, CallButton.VIDEO, CallButton.VIDEO_SOURCE, CallButton.FLASH, CallButton.GEOLOCATION),
				buttons(screen.remoteCallBar));

		Engine.participants(Engine.party(2, "guest-1", "Guest"), Engine.party(3, "expert-1", "Expert"));
		// Participant 3 is listed before 2, so 3 must become the main consumer view and 2 the
		// single thumbnail.
		Engine.floor(1, 3, 2);
		// The test waits for exactly one thumbnail, because only one participant is not on the
		// main view.
		Engine.await(() -> screen.consumerThumbnails.contentView.getChildCount() == 1);
		assertEquals(screen.consumerView, call().statsCollector.participants.get(3).getVideoConsumer());
		assertEquals(screen.consumerThumbnails.contentView.getChildAt(0), call().statsCollector.participants.get(2).getVideoConsumer());
	}

	// Mute, camera off and on, camera switch, and hang-up, which ends the call and closes the screen.
	@Test
	public void barButtonsMuteStopAndSwitchTheCameraAndHangUp() throws Exception {
		CallActivity screen = guestCall();
		CallButtonImageView micro = screen.localCallBar.find(CallButton.MICRO);
		assertTrue("the microphone is on", micro.isActivated());
		// The state picture is kept before muting so it can be compared after muting, because the
		// drawable changes with the button's state.
		Bitmap on = picture(micro);

		InCall.click(screen.localCallBar, CallButton.MICRO);
		Engine.await(() -> !InCall.sent("RTCCSTARTEDMUTE").isEmpty());
		// The first argument of the engine's nMuteRecording call must be true, meaning the
		// recording was muted.
		assertEquals(true, Engine.last("nMuteRecording").arg(0));
		// the muted microphone's button is no longer activated and shows another picture
		Engine.await(() -> !micro.isActivated());
		assertFalse(on.sameAs(picture(micro)));

		InCall.click(screen.localCallBar, CallButton.VIDEO);
		Engine.await(() -> !InCall.sent("RTCCSTOPPEDCAMERA").isEmpty());
		assertEquals(Call.CallAction.STOPVIDEO.code, Engine.last("nSendCallControl").arg(0));
		InCall.click(screen.localCallBar, CallButton.VIDEO);
		// The count is 2 and not 1, because the first RTCCSTARTEDCAMERA was already sent when the
		// call started.
		Engine.await(() -> InCall.sent("RTCCSTARTEDCAMERA").size() == 2);
		assertEquals(Call.CallAction.STARTVIDEO.code, Engine.last("nSendCallControl").arg(0));

		InCall.click(screen.localCallBar, CallButton.VIDEO_SOURCE);
		Engine.await(() -> !InCall.sent("RTCCSETTEDCAMERAREAR").isEmpty());
		assertTrue(screen.cameraView.getSource().isBack());

		// The Call is kept before hang-up so its status can still be read once the call has ended.
		Call call = call();
		InCall.click(screen.localCallBar, CallButton.HANGUP);
		Engine.await(() -> call.status == Call.CallStatus.ENDED);
		assertEquals(Call.CallAction.STOP.code, Engine.last("nSendCallControl").arg(0));
		assertTrue(screen.isFinishing());
	}

	// The chat button opens the chat dialog (the share button's dialog: CallSharingTest, ScreenSharingTest).
	@Test
	public void chatButtonOpensTheChatDialog() throws Exception {
		CallActivity screen = guestCall();

		InCall.click(screen.localCallBar, CallButton.MESSAGES);
		// Runs the pending work so the fragment transaction started by the click is committed
		// before the lookup.
		Screens.idle();
		assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(MessagesDialogFragment.TAG));
	}

	// The agent's remote bar drives the guest's microphone, and follows the state the guest's app reports.
	@Test
	public void agentRemoteButtonsAskTheGuestsDeviceAndFollowItsState() throws Exception {
		CallActivity screen = agentCall(false);

		InCall.click(screen.remoteCallBar, CallButton.MICRO);
		Engine.await(() -> !InCall.sent("RTCCSTARTMUTE").isEmpty());
		// The first click only sends RTCCSTARTMUTE. The button stays activated until the guest
		// reports RTCCSTARTEDMUTE, so its state follows the guest's report and not the click.
		assertTrue("the guest's microphone is on", screen.remoteCallBar.find(CallButton.MICRO).isActivated());
		Engine.sendInBand("RTCCSTARTEDMUTE");
		Engine.await(() -> !screen.remoteCallBar.find(CallButton.MICRO).isActivated());
		// With the guest now muted, the same button asks for the reverse, RTCCSTOPMUTE.
		InCall.click(screen.remoteCallBar, CallButton.MICRO);
		Engine.await(() -> !InCall.sent("RTCCSTOPMUTE").isEmpty());
	}

	// Leaving the screen during the call shows the floating overlay; tapping it brings the screen back, which
	// hides the overlay.
	@Test
	public void leavingTheScreenShowsTheOverlayWhichReturnsToIt() throws Exception {
		// Drawing over other apps is allowed in the shadowed settings before the call starts.
		ShadowSettings.setCanDrawOverlays(true);
		CallActivity screen = guestCall();

		// Pausing and then stopping follows the lifecycle order of a user leaving the screen.
		controller.pause().stop();
		assertTrue(CallOverlay.isShown());
		View overlay = null;
		// Searches every view added to the window manager for the one holding the overlay's
		// fullscreen button; if several match, the last one wins.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (view.findViewById(R.id.universal_overlay_fullscreen) != null) {
				overlay = view;
			}
		}
		assertNotNull(overlay);
		// the overlay has its layout's size, 120dp x 160dp, and shows both its buttons apart
		Screens.idle();
		// For example, at density 1.5 the overlay must measure 180 x 240 pixels.
		float density = app.getResources().getDisplayMetrics().density;
		assertEquals(Math.round(120 * density), overlay.getWidth());
		assertEquals(Math.round(160 * density), overlay.getHeight());
		View fullscreen = overlay.findViewById(R.id.universal_overlay_fullscreen);
		View hangup = overlay.findViewById(R.id.universal_overlay_hangup);
		assertTrue(fullscreen.isShown() && hangup.isShown());
		// The fullscreen button must end above the hang-up button, and the hang-up button must end
		// inside the overlay.
		assertTrue(fullscreen.getBottom() <= hangup.getTop() && hangup.getBottom() <= overlay.getHeight());

		fullscreen.performClick();
		// The click starts an activity by intent. The test hands that intent back to the same
		// controller, so the existing screen resumes rather than a new one being made.
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), back.getComponent().getClassName());
		controller.newIntent(back).restart().resume();
		assertFalse(CallOverlay.isShown());
		assertFalse(screen.isFinishing());
	}

	// While the network is lost a dialog counts down; the network comes back, the dialog closes and the call
	// goes on.
	@Test
	public void networkLostDialogCountsDownAndClosesWhenTheNetworkIsBack() throws Exception {
		CallActivity screen = guestCall();

		Engine.loseNetwork();
		Engine.await(() -> Rtcc.instance().status() == Rtcc.Status.NETWORK_LOST);
		int left = secondsLeft(screen);
		// The lower bound allows a few seconds to pass between the loss and the reading.
		assertTrue("the use case's 60 s, less what has passed", left > 55 && left <= 60);
		// Advances the main looper's clock by 10 s and runs every countdown tick scheduled in that
		// time, so the value shown drops by exactly 10, for example from 58 to 48.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(left - 10, secondsLeft(screen));

		Engine.recoverNetwork();
		Engine.await(() -> Rtcc.instance().status() == Rtcc.Status.CONNECTED);
		// No text marked as a dialog may remain once the network is back.
		assertFalse(Screens.visibleTexts(screen).contains("[dialog]"));
		assertEquals(Call.CallStatus.ACTIVE, call().status);
		assertFalse(screen.isFinishing());
	}

	// The network stays lost past the use case's timeout: the call is hung up and the screen closes.
	@Test
	public void networkLostPastTheTimeoutEndsTheCall() throws Exception {
		CallActivity screen = guestCall();
		Call call = call();

		Engine.loseNetwork();
		Engine.await(() -> Rtcc.instance().status() == Rtcc.Status.NETWORK_LOST);
		// 61 s is one second past the 60 s countdown checked in the previous test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The scenario hangs up and disconnects; with the network lost the session is torn down at once.
		Engine.await(() -> screen.isFinishing() && Rtcc.instance().status() == Rtcc.Status.IDLE);
		assertTrue(call.hangupRequested);
		// The scenario has no current step left once the timeout ends the call.
		assertNull(Universal.instance.scenarioManager.getCurrentStep());
	}

	// The other side asks to turn the camera on (denied, then accepted) and the microphone off and on again.
	@Test
	public void remoteCameraAndMicrophoneRequestsAskTheUser() throws Exception {
		CallActivity screen = guestCall();

		// The camera is stopped first, so the later start requests have something to turn on.
		Engine.sendInBand("RTCCSTOPCAMERA");
		Engine.await(() -> !InCall.sent("RTCCSTOPPEDCAMERA").isEmpty());
		Engine.sendInBand("RTCCSTARTCAMERA");
		answer(screen, R.string.universal_dialog_activate_camera, false);
		// After the denial the camera must still not be sending.
		assertFalse(call().videoModule.isSending());
		Engine.sendInBand("RTCCSTARTCAMERA");
		answer(screen, R.string.universal_dialog_activate_camera, true);
		Engine.await(() -> call().videoModule.isSending());
		assertEquals(Call.CallAction.STARTVIDEO.code, Engine.last("nSendCallControl").arg(0));

		// The mute request needs no answer, since the test only waits for the reply, while the
		// unmute request below must be accepted in a dialog.
		Engine.sendInBand("RTCCSTARTMUTE");
		Engine.await(() -> !InCall.sent("RTCCSTARTEDMUTE").isEmpty());
		assertTrue(call().audioModule.recorderMuted);
		Engine.sendInBand("RTCCSTOPMUTE");
		answer(screen, R.string.universal_dialog_activate_microphone, true);
		Engine.await(() -> !InCall.sent("RTCCSTOPPEDMUTE").isEmpty());
		assertFalse(call().audioModule.recorderMuted);
	}

	// The other side asks to switch to the rear camera, then to switch roles (accepted, then denied).
	@Test
	public void remoteCameraSwitchAndRoleSwitchRequestsAreAnswered() throws Exception {
		CallActivity screen = guestCall();

		Engine.sendInBand("RTCCSETCAMERAREAR");
		answer(screen, R.string.universal_dialog_camera_rear, true);
		Engine.await(() -> !InCall.sent("RTCCSETTEDCAMERAREAR").isEmpty());
		assertTrue(screen.cameraView.getSource().isBack());

		// The request carries an id and Engine.uid(). The answer echoes the id as requestId: r1 is
		// accepted and gives RTCC_SWITCH_ACCEPT, r2 is denied and gives RTCC_SWITCH_CANCEL.
		Engine.sendInBand("RTCC_SWITCH_REQUEST{\"id\":\"r1\",\"uid\":\"" + Engine.uid() + "\"}");
		answer(screen, R.string.universal_dialog_switch_role, true);
		Engine.await(() -> InCall.sent("RTCC_SWITCH_ACCEPT").contains("RTCC_SWITCH_ACCEPT{\"requestId\":\"r1\"}"));
		Engine.sendInBand("RTCC_SWITCH_REQUEST{\"id\":\"r2\",\"uid\":\"" + Engine.uid() + "\"}");
		answer(screen, R.string.universal_dialog_switch_role, false);
		Engine.await(() -> InCall.sent("RTCC_SWITCH_CANCEL").contains("RTCC_SWITCH_CANCEL{\"requestId\":\"r2\"}"));
	}

	// The agent pinches the guest's video: the guest's camera is asked to zoom.
	@Test
	public void pinchingTheRemoteVideoZoomsTheOtherCamera() throws Exception {
		CallActivity screen = agentCall(false);
		Engine.sendInBand("RTCCSTARTEDCAMERA");
		Engine.videoFrame(7, 320, 240, Color.RED);
		// The pinch is sent only once the remote camera is known to be on and a 320 x 240 frame is
		// shown on the consumer view.
		Engine.await(() -> screen.usecaseBuilder.captureSettings.cameraEnabled && screen.consumerView.getBitmap() != null);

		InCall.pinch(screen.consumerView, 20, 220);
		Engine.await(() -> !InCall.sent("RTCCZOOMCAMERA").isEmpty());
		// the guest's camera tells the zoom it reached (none here): the next pinch goes on from there
		Engine.sendInBand("RTCCZOOMEDCAMERA0000");
		// After the reported zoom the detector's scale starts again from 1, so the next pinch
		// builds on the zoom the camera reached.
		Engine.await(() -> screen.consumerView.scaleDetector.scale == 1f);
	}

	// The other side shares its screen: the viewer shows it over the videos until the share stops.
	@Test
	public void remoteScreenShareIsShownWhileItLasts() throws Exception {
		CallActivity screen = guestCall();

		Engine.remoteShare(true);
		Engine.shareFrame(64, 48, Color.BLUE);
		// The shared frame is 64 x 48 and blue; the test waits until it is drawn before checking
		// visibility and the pixel at (10, 10).
		Engine.await(() -> screen.screenshareView.getBitmap() != null);
		assertEquals(View.VISIBLE, screen.screenshareView.getVisibility());
		assertEquals(Color.BLUE, screen.screenshareView.getBitmap().getPixel(10, 10));

		Engine.remoteShare(false);
		Engine.await(() -> screen.screenshareView.getVisibility() == View.GONE);
	}

	// ---- the calls the program starts

	/** A guest joins by a deep link with a code; the agent's call rings and the guest's app answers it. */
	private CallActivity guestCall() throws Exception {
		// The "'bars':[10]" argument selects the bar with id 10 in GUEST_BAR; the annotations URL
		// points at the test backend.
		InCall.putReference("", ",'call_distribution':2", ",'bars':[10]", "", ",'annotations_url':'" + backend.baseUrl() + "annotations/settings.json'", GUEST_BAR);
		// The guest enters through the deep link with pin 123456.
		Screens.launch(Screens.intentFor(InCall.LINK + "?pin=123456"));
		// the agent calls once the guest's app has told the backend it waits for the call
		Engine.await(() -> backend.last("POST", "v2/calls") != null);
		Engine.ring("Agent");
		return callScreen();
	}

	/**
	 * An agent registered with a code accepts the guest-ready push and calls the guest; when its use case records,
	 * the agent hosts the code's meeting point instead and the guest joins it: a conference call.
	 */
	private CallActivity agentCall(boolean conference) throws Exception {
		// In a conference the recording block is added to the agent configuration; the remaining
		// bar entries are the same in both cases.
		InCall.agentWithCode("{'name':'Support','call-distribution':'code',"
				+ (conference ? "'recording':{'autostart':false,'media':'audio_video'}," : "")
				+ "'bars':[{'role':'local','buttons':[{'role':'micro','position':1},{'role':'hangup','position':2}]},"
				+ "{'role':'remote','buttons':[{'role':'micro','position':1},{'role':'video','position':2},{'role':'video-source','position':3},"
				+ "{'role':'flash','position':4},{'role':'geolocation','position':5}]}],'agent':{},'guest':{}}",
				",'annotations-url':'" + backend.baseUrl() + "annotations/settings.json'");
		InCall.acceptGuestReady();
		if (conference) {
			// the meeting point is hosted and listed (its join requests come as events)
			Engine.await(() -> Engine.calls("nControlMeetingPoint").size() == 2);
			// The joining guest has the uid guest-1, the same uid used as participant 2 in the
			// conference test.
			Engine.requestJoin("mp-1", "guest-1", "Guest");
		}
		return callScreen();
	}

	/** CallStep opens the call screen once the call is active; the window gives the camera view its surface. */
	private CallActivity callScreen() {
		controller = InCall.callScreen();
		CallActivity screen = controller.get();
		InCall.cameraOn(screen);
		return screen;
	}

	private static Call call() {
		// Returns the current Rtcc call's inner Call, so it needs a call to be in progress.
		return Rtcc.instance().call().call;
	}

	/** The dialog on the screen asks this question; the user accepts or denies. */
	private static void answer(CallActivity screen, int question, boolean accept) {
		// Waits until the question's text is visible, then takes the latest dialog as the one
		// asking it.
		Engine.await(() -> Screens.visibleTexts(screen).contains(screen.getString(question)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the effects of the answer run before the test checks them.
		Engine.settle();
	}

	/** The seconds the network-lost dialog shows as left. */
	private static int secondsLeft(CallActivity screen) {
		String format = screen.getString(R.string.universal_call_reconnecting);
		// Matches the literal part of the format before "%1$d", followed by the digits. If the
		// format has no "%1$d", indexOf returns -1 and substring throws.
		Pattern pattern = Pattern.compile(Pattern.quote(format.substring(0, format.indexOf("%1$d"))) + "(\\d+)");
		for (String text : Screens.visibleTexts(screen)) {
			Matcher matcher = pattern.matcher(text);
			if (matcher.find()) {
				return Integer.parseInt(matcher.group(1));
			}
		}
		// Fails with the visible texts listed when no text matches.
		throw new AssertionError("no countdown shown: " + Screens.visibleTexts(screen));
	}

	/** The picture the button shows in its present state. */
	private static Bitmap picture(CallButtonImageView button) {
		// getCurrent picks the drawable for the button's present state; the cast requires that
		// drawable to be a BitmapDrawable.
		return ((BitmapDrawable) button.getDrawable().getCurrent()).getBitmap();
	}

	/**
	 * Reads the bar's button types in child order; every child must be a CallButtonImageView or
	 * the cast throws.
	 */
	private static List<CallButton> buttons(CallButtonBar bar) {
		List<CallButton> buttons = new ArrayList<>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			buttons.add(((CallButtonImageView) bar.getChildAt(i)).getType());
		}
		return buttons;
	}
}
