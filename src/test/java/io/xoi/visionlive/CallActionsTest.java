/*
 * Runs in-band requests and call-bar clicks through a live call and checks what comes back. The
 * other side's requests go in through Engine.sendInBand, and the answers are read back with
 * InCall.sent. Requests and answers are asynchronous, so the tests wait on conditions with
 * Engine.await or drain pending work with Engine.settle. guestCall and agentCall set up the two
 * kinds of call the tests start from: a guest's call with the camera on, or an agent's use case
 * whose local bar holds the recording, screencast and save-media buttons.
 */
package io.xoi.visionlive;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.os.BatteryManager;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.lanmezo.universal.ar.ArBridge;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.media.export.MediaExporter;
import app.media.export.MediaFiles;
import app.permission.Permissions;
import host.ArPlugin;
import host.Engine;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call screen's buttons and the other side's requests that the first commit's switch tables name
 * (SwitchMaps): focus, AR, the parked recording, saving the waiting media, the local screencast, and the call's state
 * and the device's status asked by the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class CallActionsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		Host.stop();
	}

	@Test
	public void focusRequestFocusesTheCamera() throws Exception {
		CallActivity screen = guestCall();
		// The screen's Camera is read by reflection. Only AUTO is listed as a supported focus
		// mode, so the await below checks that autofocus was requested.
		Camera camera = ReflectionHelpers.getField(screen.cameraView, "camera");
		shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);

		Engine.sendInBand("RTCCFOCUS");
		Engine.await(() -> shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void arStartWithNoPluginIsIgnoredAsUnsupported() throws Exception {
		guestCall();
		// the other side's word that its AR started asks nothing of this side
		Engine.sendInBand("RTCC_AR_STARTED");
		// Settling first makes sure that the empty result means no reply was ever sent, and not
		// merely that none has been sent yet.
		Engine.settle();
		assertEquals(List.of(), InCall.sent("RTCC_AR_START_IGNORED"));

		Engine.sendInBand("RTCC_AR_START");
		// With no plugin declared, the start is refused and the reason given is "unsupported".
		Engine.await(() -> InCall.sent("RTCC_AR_START_IGNORED").equals(List.of("RTCC_AR_START_IGNORED{\"reason\":\"unsupported\"}")));
	}

	@Test
	public void arStartOpensThePluginsScreenOnTheRearCamera() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString(ArBridge.META_DATA_KEY, ArPlugin.class.getName());
		CallActivity screen = guestCall();

		Engine.sendInBand("RTCC_AR_START");
		// A plugin is present, but the guest's camera is still the front one (the state test
		// reports "source":"front"), so the start is refused for its camera source.
		Engine.await(() -> InCall.sent("RTCC_AR_START_IGNORED").equals(List.of("RTCC_AR_START_IGNORED{\"reason\":\"cameraSource\"}")));
		Engine.sendInBand("RTCCSETCAMERAREAR");
		// The switch to the rear camera waits for a confirmation dialog. Clicking its positive
		// button is what actually flips the source.
		Engine.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Engine.await(() -> screen.cameraView.getSource().isBack());

		Engine.sendInBand("RTCC_AR_START");
		// With the rear camera running, the same request now opens the plugin's activity.
		InCall.awaitStarted(ArPlugin.ArActivity.class);
	}

	@Test
	public void recordingButtonStartsTheRecordingParkedWithoutAutostart() throws Exception {
		CallActivity screen = agentCall();
		// The use case does not autostart, so the call only creates a parked recording record on
		// the backend. That record's id then becomes the recording target.
		Engine.await(() -> !Host.backend().all("v2/recordings").isEmpty());
		String id = Host.backend().all("v2/recordings").get(0).get("id").getAsString();
		assertTrue(Engine.calls("nStartRecording").isEmpty());

		InCall.click(screen.localCallBar, CallButton.RECORDING_PAUSE_RESUME);
		Engine.await(() -> !Engine.calls("nStartRecording").isEmpty());
		assertEquals("file://" + id, Engine.last("nStartRecording").arg(0));
		// The Rec button follows the recording's state as the engine reports it.
		CallButtonImageView rec = screen.localCallBar.find(CallButton.RECORDING_PAUSE_RESUME);
		Engine.await(rec::isActivated);
		// Each code is passed in as an engine-reported recording state. The button's activated
		// flag follows them: off after 29089, on after 29088, off again after 29104.
		Engine.recording(29089);
		Engine.await(() -> !rec.isActivated());
		Engine.recording(29088);
		Engine.await(rec::isActivated);
		Engine.recording(29104);
		Engine.await(() -> !rec.isActivated());
	}

	@Test
	public void saveMediaExportsTheWaitingPictures() throws Exception {
		CallActivity screen = agentCall();
		// A picture waits in the exports directory with its .meta file beside it. The storage
		// permissions are granted so the export is not held up waiting for them.
		File exports = MediaFiles.getDirectory(app, "universal/pictures/exports/");
		File waiting = new File(exports, "p1.jpg");
		Files.write(waiting.toPath(), new byte[]{1, 2, 3});
		Files.writeString(new File(exports, "p1.meta").toPath(), "{}");
		shadowOf(app).grantPermissions(MediaExporter.storagePermissions);

		InCall.click(screen.localCallBar, CallButton.SAVE_MEDIA);
		File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name) + "/p1.jpg");
		// The picture has to appear under Pictures/<app name>/ and disappear from the exports
		// directory, so it is moved rather than copied.
		Engine.await(() -> exported.exists() && !waiting.exists());
	}

	@Test
	public void localScreencastAsksForTheScreenCapture() throws Exception {
		CallActivity screen = agentCall();
		// Overlay drawing is allowed ahead of time, so the click goes straight to asking for the
		// screen capture.
		ShadowSettings.setCanDrawOverlays(true);

		InCall.click(screen.localCallBar, CallButton.SCREENCAST);
		assertEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(),
				shadowOf(screen).getNextStartedActivityForResult().intent.getComponent());
		assertEquals(List.of("RTCCSCREENCAST0"), InCall.sent("RTCCSCREENCAST"));
	}

	@Test
	public void stateStatusPropertiesAndAddressAreAnsweredAndABatteryChangeIsSent() throws Exception {
		guestCall();

		Engine.sendInBand("RTCCGETSTATE");
		Engine.await(() -> InCall.sent("RTCCSTATE").size() == 1);
		String state = InCall.sent("RTCCSTATE").get(0);
		// Only fragments of the state are checked, so extra fields or a different key order
		// elsewhere in the JSON do not break the test.
		for (String part : List.of("\"camera\":{\"paused\":false,\"source\":\"front\",\"started\":true", "\"micro\":{\"started\":true}",
				"\"player\":{\"paused\":false,\"seek\":0,\"started\":false}", "\"role\":\"guest\"", "\"usecase\":7")) {
			assertTrue(state, state.contains(part));
		}

		Engine.sendInBand("RTCCGETSTATUS");
		Engine.await(() -> InCall.sent("RTCCSTATUS").size() == 1);
		// A sticky battery broadcast at level 42 causes a second status to be sent without any
		// further request.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
		Engine.await(() -> InCall.sent("RTCCSTATUS").size() == 2);
		assertTrue(InCall.sent("RTCCSTATUS").get(1), InCall.sent("RTCCSTATUS").get(1).contains("\"level\":42"));

		Engine.sendInBand("RTCCGETPROPERTIES");
		Engine.sendInBand("RTCCGETIP");
		// The first argument is written as a pattern, with escaped braces and .*, so it matches a
		// properties message that names the package and carries a hardware section.
		Engine.await(() -> InCall.sent("RTCCPROPERTIES\\{\"app\":\\{.*\"packagename\":\"io.xoi.visionlive\".*\"hardware\":").size() == 1
				&& InCall.sent("RTCCIP").size() == 1);
	}

	/** A guest's call through the queue, its camera on. */
	private static CallActivity guestCall() throws Exception {
		CallActivity screen = InCall.guestJoins("", "", "");
		InCall.cameraOn(screen);
		return screen;
	}

	/**
	 * An agent's call whose use case records (without autostart: the recording record is parked) and whose own bar
	 * holds the recording, screencast and save-media buttons; the guest joins the agent's meeting point.
	 */
	private CallActivity agentCall() throws Exception {
		// The permissions the call needs are granted up front so that no permission prompt
		// interrupts the call.
		Host.startApp();
		shadowOf(app).grantPermissions(Permissions.getRequiredPermissions(app));
		InCall.agentWithCode("{'name':'Support','call-distribution':'code','recording':{'autostart':false,'media':'audio_video'},"
				+ "'bars':[{'role':'local','buttons':[{'role':'recording-pause-resume','position':1},{'role':'screencast','position':2},"
				+ "{'role':'save-media','position':3},{'role':'hangup','position':4}]}],'agent':{},'guest':{}}", "");
		InCall.acceptGuestReady();
		// The test waits for the two meeting-point control calls before the guest asks to join, so
		// the join arrives at a meeting point that is already set up.
		Engine.await(() -> Engine.calls("nControlMeetingPoint").size() == 2);
		Engine.requestJoin("mp-1", "guest-1", "Guest");
		CallActivity screen = InCall.callScreen().get();
		InCall.cameraOn(screen);
		return screen;
	}
}
