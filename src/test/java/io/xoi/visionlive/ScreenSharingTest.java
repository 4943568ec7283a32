/*
 * Robolectric tests cover what a guest sends into a call besides the camera. Each test starts with
 * joinCall, which starts the app and puts a reference whose use case routes the call to an agent
 * and gives the guest share, pause and hang-up buttons. It keeps the call screen and the SDK call
 * in fields. The agent's side is played by command, which sends an in-band text and settles.
 * Results are read from the native calls the engine records, from the in-band notices the guest
 * sends back, and from the call's video and screenshare modules. request picks the next activity
 * started for a result, skipping permission prompts, so tests can answer settings, capture consent
 * and gallery picks themselves.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceManager;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.internal.view.ScreenshareProducerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import app.call.sharing.ScreencastManager;
import app.call2.ScreenshareProducer;
import app.call2.VideoModule;
import host.Engine;
import host.Host;
import host.Projection;
import host.Screens;
import host.Videos;
import uvc.producer.UvcVideoProducer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the guest sends into the call besides the camera: the screen, a view or a web page, a USB camera,
 * a video file. The guest joins a reference's link and an agent takes the call (ACD on the engine stand-in); the
 * agent's commands come over the data channel.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSharingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by joinCall, which every test calls first.
	 */
	private CallActivity screen;
	private Call call;

	@After
	public void stop() {
		Host.stop();
	}

	/**
	 * The agent asks for the screen; the guest gives the overlay permission and grants the capture; the screen's
	 * frames go to the screenshare sink while the video pauses; the agent stops it and the video comes back.
	 */
	@Test
	public void screenIsSharedOnceTheOverlayAndTheCaptureAreAllowedThenStopped() throws Exception {
		joinCall("");
		command("RTCCSTARTSCREENCAST");
		assertTrue(Screens.visibleTexts(screen).containsAll(List.of("Screen sharing", "Grant", "Deny")));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Engine.settle();
		// Granting leads first to the overlay permission settings.
		Intent overlaySettings = request().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());
		// The permission is set before the settings screen returns. Its cancelled result code
		// still lets sharing go on, since only the overlay permission counts.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(screen).receiveResult(overlaySettings, Activity.RESULT_CANCELED, null);
		Engine.settle();
		// Next comes the system's capture consent.
		grantCapture();
		Engine.await(Projection::capturing);
		Engine.await(() -> call.screenshareModule.isSending());
		// Without the use case setting, the camera video stops while the screen is sent.
		assertFalse("the video pauses while the screen is shared", call.videoModule.isSending());
		assertTrue("the capture's overlay is shown", ScreencastManager.instance.overlayView.isAttachedToWindow());

		// For a blue frame the first pixel's bytes read 0, 0, 255, 255: red, green, blue, then
		// full alpha.
		Projection.compose(Color.BLUE);
		Engine.await(() -> !Engine.calls("nSendShareByteBuffer").isEmpty());
		Engine.NativeCall frame = Engine.last("nSendShareByteBuffer");
		DisplayMetrics display = new DisplayMetrics();
		((WindowManager) app.getSystemService(WindowManager.class)).getDefaultDisplay().getRealMetrics(display);
		// Arguments one to three are width, height and row stride. At the display's full real size
		// the stride is four bytes per pixel.
		assertEquals(List.of(display.widthPixels, display.heightPixels, display.widthPixels * 4), List.of(frame.args).subList(1, 4));
		ByteBuffer pixels = (ByteBuffer) frame.args[0];
		assertEquals(List.of(0, 0, 255, 255), List.of(pixels.get(0) & 0xff, pixels.get(1) & 0xff, pixels.get(2) & 0xff, pixels.get(3) & 0xff));

		command("RTCCSTOPSCREENCAST");
		Engine.await(() -> !Projection.capturing());
		Engine.await(() -> call.videoModule.isSending());
		assertFalse(call.screenshareModule.isSending());
		assertFalse(ScreencastManager.instance.overlayView.isAttachedToWindow());
		// The regular expression collects every screencast notice the guest sent, and the whole
		// sequence must be exactly these four.
		Engine.await(() -> InCall.sent("RTCC.*SCREENCAST").equals(List.of("RTCCSCREENCAST0", "RTCCSCREENCAST2", "RTCCSTARTEDSCREENCAST", "RTCCSTOPPEDSCREENCAST")));
		int frames = Engine.calls("nSendShareByteBuffer").size();
		// A frame composed after the stop must not reach the native share call.
		Projection.compose(Color.RED);
		Engine.settle();
		assertEquals("the stopped capture sends nothing", frames, Engine.calls("nSendShareByteBuffer").size());
	}

	/** Refusing the overlay or the capture is told to the agent, and nothing is shared. */
	@Test
	public void refusedOverlayOrCaptureSharesNothing() throws Exception {
		joinCall("");
		command("RTCCSTARTSCREENCAST");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Engine.settle();
		assertNull("no settings, no capture asked", request());

		// With the overlay already allowed, the second request goes straight to capture consent.
		ShadowSettings.setCanDrawOverlays(true);
		command("RTCCSTARTSCREENCAST");
		Intent capture = request().intent;
		shadowOf(screen).receiveResult(capture, Activity.RESULT_CANCELED, null);
		Engine.settle();
		// The three notices cover the denied dialog and the cancelled capture.
		Engine.await(() -> InCall.sent("RTCCSCREENCAST").equals(List.of("RTCCSCREENCAST1", "RTCCSCREENCAST0", "RTCCSCREENCAST1")));
		assertFalse(Projection.capturing());
		assertFalse(call.screenshareModule.isSending());
		assertTrue(call.videoModule.isSending());
	}

	/** A use case that keeps the guest's video while sharing: the screen is shared beside the video. */
	@Test
	public void screenIsSharedBesideTheVideoWhenTheUseCaseKeepsIt() throws Exception {
		// The extra setting is appended into the agent settings JSON, hence its leading comma.
		joinCall(",\"console_guest_video_while_take_picture\":1");
		ShadowSettings.setCanDrawOverlays(true);
		command("RTCCSTARTSCREENCAST");
		grantCapture();
		Engine.await(Projection::capturing);
		assertTrue(call.screenshareModule.isSending());
		assertTrue(call.videoModule.isSending());
	}

	/**
	 * A layout shared through the SDK's screenshare producer, then the web page the agent browses with the guest
	 * (co-browsing): their pictures go to the screenshare sink about once a second, until the share stops.
	 */
	@Test
	public void layoutAndWebPageAreSharedThroughTheirProducers() throws Exception {
		joinCall("");
		FrameLayout layout = new FrameLayout(screen);
		TextView text = new TextView(screen);
		text.setText("Shared layout");
		layout.addView(text);
		FrameLayout container = screen.findViewById(R.id.universal_call_container);
		// The layout is placed at 200 by 100 inside the call container, which is the size the
		// first shared bitmap must have.
		container.addView(layout, new FrameLayout.LayoutParams(200, 100));
		Engine.settle();

		// The SDK factory wraps the layout as a producer, which is set on the screenshare module
		// before sharing starts.
		ScreenshareProducer layoutProducer = ScreenshareProducerFactory.from(layout);
		call.screenshareModule.setProducer(layoutProducer);
		call.screenshareModule.startShare();
		Engine.await(() -> !Engine.calls("nSendShareBitmap").isEmpty());
		assertEquals(List.of(200, 100), bitmapSize(Engine.last("nSendShareBitmap")));
		int frames = Engine.calls("nSendShareBitmap").size();
		// One second of main-looper time must bring at least one more bitmap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Engine.await(() -> Engine.calls("nSendShareBitmap").size() > frames);

		// The start-share command carries its URL after the command word. It stops the layout
		// producer and makes the web view the producer.
		command("RTCCSTARTSHAREhttps://example.org/help");
		assertFalse(layoutProducer.isStarted());
		assertEquals(View.VISIBLE, screen.webView.getVisibility());
		assertEquals("https://example.org/help", screen.usecaseBuilder.state.url);
		assertSame(screen.webView, call.screenshareModule.getProducer());
		List<Integer> page = List.of(screen.webView.getWidth(), screen.webView.getHeight());
		// Waits until the bitmaps sent have the web view's own size.
		Engine.await(() -> bitmapSize(Engine.last("nSendShareBitmap")).equals(page));

		command("RTCCSTOPSHARE");
		Engine.await(() -> !call.screenshareModule.isSending());
		assertFalse(screen.webView.isStarted());
		assertEquals(View.GONE, screen.webView.getVisibility());
		int sent = Engine.calls("nSendShareBitmap").size();
		// Three idle seconds after the stop must add no bitmap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Engine.settle();
		assertEquals(sent, Engine.calls("nSendShareBitmap").size());
	}

	/**
	 * The agent switches to the USB camera plugged into the guest's device; once the guest allows it its frames
	 * go to the video sink; a pinch zooms it, the pause button holds its last frame, the agent's snapshot saves a
	 * picture; the agent switches back to the camera.
	 */
	@Test
	public void usbCameraSendsItsFramesZoomsPausesAndTakesSnapshots() throws Exception {
		joinCall("");
		Device usb = new Device();
		// Attaching the device does not switch to it; the enable command asks the user first.
		DeviceManager.instance(app).attach(usb);
		command("RTCCUSBCAMERAENABLE");
		assertTrue("the user is asked for the camera", usb.isPermissionRequested());
		DeviceManager.instance(app).answerPermission(usb, true);
		// The texture views are drawn before any frame is expected.
		Screens.drawTextureViews(screen);
		Engine.await(() -> InCall.sent("RTCCSTARTEDCAMERA").size() == 1);
		UvcVideoProducer producer = (UvcVideoProducer) call.videoModule.getProducer();
		Point size = producer.previewSize;
		VideoModule.VideoProfile profile = call.options.getVideoProfile();
		// The preview takes the size of the call's video profile.
		assertEquals(new Point(profile.width, profile.height), size);

		// Frame buffers take width × height × 3 / 2 bytes; a 640 by 480 preview would need
		// 460,800.
		ByteBuffer picture = ByteBuffer.allocateDirect(size.x * size.y * 3 / 2);
		assertTrue(usb.getCamera().frame(picture));
		// The very buffer given to the camera reaches the native video call.
		assertSame(picture, Engine.last("nSendVideoByteBuffer").arg(0));
		assertEquals(List.of(size.x, size.y, 0, 0, 2), List.of(Engine.last("nSendVideoByteBuffer").args).subList(1, 6));

		// A pinch from 50 to 250 on the producer wrapper zooms the camera in and notifies the
		// agent.
		InCall.pinch(screen.producerWrapper, 50, 250);
		assertTrue("zoomed in", usb.getCamera().getZoom() > 0);
		Engine.await(() -> !InCall.sent("RTCCZOOMEDCAMERA").isEmpty());

		CallButtonImageView pause = screen.localCallBar.find(CallButton.VIDEO_PAUSE_RESUME);
		pause.performClick();
		// Pausing sets the producer's paused flag, notifies the agent and activates the button.
		Engine.await(() -> producer.paused && InCall.sent("RTCCSTARTEDHOLD").size() == 1 && pause.isActivated());
		// Idles the producer's own looper, so nothing pending there adds a frame to the count.
		shadowOf(producer.handler.getLooper()).idle();
		int frames = Engine.calls("nSendVideoByteBuffer").size();
		// While paused a live frame is dropped; after 40 ms the held frame is sent once more.
		usb.getCamera().frame(ByteBuffer.allocateDirect(size.x * size.y * 3 / 2));
		assertEquals("the live frame is held back", frames, Engine.calls("nSendVideoByteBuffer").size());
		ShadowSystemClock.advanceBy(Duration.ofMillis(40));
		shadowOf(producer.handler.getLooper()).idle();
		assertEquals("the last frame is sent again", frames + 1, Engine.calls("nSendVideoByteBuffer").size());
		pause.performClick();
		Engine.await(() -> !producer.paused && InCall.sent("RTCCSTOPPEDHOLD").size() == 1 && !pause.isActivated());

		// The snapshot is saved under universal/pictures/snapshots at the preview size.
		command("RTCCSNAPSHOT");
		Engine.await(() -> screen.usecaseBuilder.options.imageUri != null);
		File snapshot = new File(screen.usecaseBuilder.options.imageUri.getPath());
		assertTrue(snapshot.getPath().contains("universal/pictures/snapshots/"));
		assertEquals(List.of(size.x, size.y), imageSize(snapshot));

		command("RTCCUSBCAMERADISABLE");
		// Disabling puts the camera view back, and the USB camera then refuses frames.
		assertSame(screen.cameraView, call.videoModule.getProducer());
		Engine.await(() -> InCall.sent("RTCCSTOPPEDCAMERA").size() == 1);
		assertFalse(usb.getCamera().frame(picture));
	}

	/** No USB camera, a refused one, and one unplugged while in use. */
	@Test
	public void usbCameraNeedsADeviceAndTheUsersConsent() throws Exception {
		joinCall("");
		command("RTCCUSBCAMERAENABLE");
		// With nothing plugged in, the enable command keeps the camera view.
		assertSame("nothing plugged in", screen.cameraView, call.videoModule.getProducer());

		Device usb = new Device();
		DeviceManager.instance(app).attach(usb);
		command("RTCCUSBCAMERAENABLE");
		DeviceManager.instance(app).answerPermission(usb, false);
		Screens.drawTextureViews(screen);
		UvcVideoProducer producer = (UvcVideoProducer) call.videoModule.getProducer();
		// The refused camera's producer looper is drained before the frame is tried.
		shadowOf(producer.handler.getLooper()).idle();
		assertFalse("a refused camera doesn't capture", usb.getCamera().frame(ByteBuffer.allocateDirect(16)));
		assertTrue(InCall.sent("RTCCSTARTEDCAMERA").isEmpty());

		// Unplugging the refused camera leaves the video module with no producer at all.
		DeviceManager.instance(app).detach(usb);
		Engine.settle();
		assertNull("the unplugged camera is released", call.videoModule.getProducer());
	}

	/**
	 * The guest shares a video file from the gallery; the player plays it into the call with its bar (pause,
	 * seek); the agent's commands resume, seek, pause and stop it.
	 */
	@Test
	public void videoFilePlaysIntoTheCallDrivenByItsBarAndTheAgent() throws Exception {
		joinCall("");
		// The video registered here is 640 by 360, and 10000 is passed to Videos.put; the seek
		// below puts the player at 5000 ms for the bar's 500.
		Uri video = Videos.put(app, "demo.mp4", 10000, 640, 360);
		screen.localCallBar.find(CallButton.SHARE_MEDIA).performClick();
		Engine.settle();
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		// The share dialog's third choice, index 2, opens the video picker.
		choices.getListView().performItemClick(choices.getListView().getChildAt(2), 2, 2);
		Engine.settle();
		Intent pick = request().intent;
		assertEquals("video/*", pick.getType());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
		Screens.drawTextureViews(screen);
		// A short step of main-looper time starts playback once the views are drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertSame(screen.playerView, call.videoModule.getProducer());
		assertTrue(screen.playerView.isPlaying());
		assertEquals(View.VISIBLE, screen.videoPlayerBar.getVisibility());
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		Engine.await(() -> !Engine.calls("nSendVideoBitmap").isEmpty());
		Bitmap frame = (Bitmap) Engine.last("nSendVideoBitmap").arg(0);
		// Frames sent to the call are at most 640 by 480.
		assertTrue(frame.getWidth() <= 640 && frame.getHeight() <= 480);

		awaitLastNotice("RTCCRESUMEDPLAYER");

		screen.videoPlayerBar.playPauseButton.performClick();
		Engine.settle();
		assertFalse(screen.playerView.isPlaying());
		awaitLastNotice("RTCCPAUSEDPLAYER");
		SeekBar progress = screen.videoPlayerBar.progressBar;
		SeekBar.OnSeekBarChangeListener seek = shadowOf(progress).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(progress);
		seek.onProgressChanged(progress, 500, true);
		seek.onStopTrackingTouch(progress);
		Engine.settle();
		assertEquals(5000, screen.playerView.getCurrentPosition());

		command("RTCCRESUMEPLAYER");
		assertTrue(screen.playerView.isPlaying());
		awaitLastNotice("RTCCRESUMEDPLAYER");
		int position = screen.playerView.getCurrentPosition();
		// A seek command carries a signed offset in ms: -3000 moves back three seconds from the
		// current position.
		command("RTCCSEEKPLAYER-3000");
		assertEquals(position - 3000, screen.playerView.getCurrentPosition());
		command("RTCCPAUSEPLAYER");
		assertFalse(screen.playerView.isPlaying());
		awaitLastNotice("RTCCPAUSEDPLAYER");
		command("RTCCSTOPPLAYER");
		// Stopping releases the player and puts the camera back.
		assertNull("the player is released", screen.playerView.getPreviewSize());
		assertSame("the camera is back", screen.cameraView, call.videoModule.getProducer());
		awaitLastNotice("RTCCSTOPPEDPLAYER");
	}

	/**
	 * The guest opens the reference's link (use case with these extra agent settings; the guest's bar: share, pause,
	 * hang up), grants the permissions, and waits in the ACD queue until the agent takes the call: the call screen.
	 */
	private void joinCall(String agentSettings) throws Exception {
		Host.startApp();
		// Each fragment is appended to its part of the reference's JSON, hence the leading commas.
		// The agent settings given by the test fill the fourth fragment.
		InCall.putReference("", ",'call_distribution':0", ",'bars':[10]", agentSettings, "",
				",'buttons':[{'id':1,'name':'local-share','position':1},{'id':2,'name':'local-pause','position':2},"
				+ "{'id':3,'name':'local-hangup','position':3}],'bars':[{'id':10,'name':'mobile-bar','buttons':[1,2,3]}]");
		// Keeps the call screen and the SDK call for the test's checks.
		screen = InCall.guestJoins();
		call = Rtcc.instance().call().call;
	}

	/** The agent's command over the data channel. */
	private static void command(String text) {
		// Settling after each command lets the guest finish handling it before the test looks.
		Engine.sendInBand(text);
		Engine.settle();
	}

	/** The next activity the call screen started for a result (other than a runtime permission prompt), or null. */
	private ShadowActivity.IntentForResult request() {
		// Drains the queue of activities started for a result, skipping permission prompts and any
		// with a negative request code. Skipped entries are gone for later calls.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
			if (next.requestCode >= 0 && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
				return next;
			}
		}
		return null;
	}

	/** The system's capture consent screen: the user starts the capture. */
	private void grantCapture() {
		Intent consent = request().intent;
		// The consent intent must name the same component as the platform's own capture intent.
		assertEquals(((MediaProjectionManager) app.getSystemService(MediaProjectionManager.class)).createScreenCaptureIntent().getComponent(),
				consent.getComponent());
		// The result data from Projection.grant lets the capture start.
		shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, Projection.grant());
		Engine.settle();
	}

	/** Waits until the player's last notice to the other side is this one. */
	private static void awaitLastNotice(String notice) {
		Engine.await(() -> {
			// The pattern selects only notices ending in PLAYER, and the last one sent must be the
			// expected notice.
			List<String> notices = InCall.sent("RTCC.*PLAYER$");
			return !notices.isEmpty() && notices.get(notices.size() - 1).equals(notice);
		});
	}

	private static List<Integer> bitmapSize(Engine.NativeCall call) {
		// The first argument of the native call is taken as the bitmap that was sent.
		Bitmap bitmap = (Bitmap) call.arg(0);
		return List.of(bitmap.getWidth(), bitmap.getHeight());
	}

	private static List<Integer> imageSize(File jpeg) throws Exception {
		// ImageIO returns null for a file it cannot read, and the assertion turns that into a
		// failure.
		java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(jpeg);
		assertNotNull(image);
		return List.of(image.getWidth(), image.getHeight());
	}
}
