package io.xoi.visionlive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.lanmezo.universal.internal.ui.CallActivity;
import app.call.sharing.ShareDialogFragment;
import com.lanmezo.universal.internal.view.CallButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import host.Engine;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pictures shared in the call, picked from the gallery or taken with the camera, shown on this side
 * and sent to the other; the other side's picture arriving. (A video picked in the same dialog: ScreenSharingTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class CallSharingTest {
	/** The guest's bar has the share buttons. */
	private static final String BARS = ",\"buttons\":[{\"id\":4,\"name\":\"local-share\",\"position\":1}],"
			+ "\"bars\":[{\"id\":10,\"name\":\"mobile-bar\",\"buttons\":[4]}]";

	@After
	public void stop() {
		Host.stop();
	}

	/** A gallery picture, then a camera picture: each is shown here and sent; the stop button ends the sharing. */
	@Test
	public void galleryAndCameraPicturesAreShownAndSent() throws Exception {
		CallActivity screen = InCall.guestJoins(",\"bars\":[10]", "", BARS);
		InCall.cameraOn(screen);

		choose(screen, 1);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(screen, 800, 600)));
		Engine.await(() -> Engine.calls("nDCShareSend").size() == 1);
		assertEquals("sent at 1920 on its longer side", 1920, Engine.last("nDCShareSend").arg(1));
		assertTrue((Integer) Engine.last("nDCShareSend").arg(2) < 1920);
		assertEquals(List.of("RTCCSTARTEDPICTURE"), InCall.sent("RTCCSTARTEDPICTURE"));
		assertNotNull(screen.imageView.getDrawable());

		choose(screen, 0);
		Engine.await(() -> Engine.calls("nDCShareSend").size() == 2);
		assertNotNull(screen.imageView.getDrawable());

		screen.localCallBar.find(CallButton.SHARE_STOP).performClick();
		Engine.settle();
		assertEquals(1, Engine.calls("nDCShareSendStop").size());
		assertEquals(List.of("RTCCSTOPPEDPICTURE"), InCall.sent("RTCCSTOPPEDPICTURE"));
		assertNull(screen.imageView.getDrawable());
	}

	/**
	 * The agent's share buttons ask the guest's device: a gallery picture or a video is picked there, the media choice
	 * opens the share dialog, a camera picture is taken and sent; the agent's stop ends the sharing.
	 */
	@Test
	public void theAgentsShareRequestsAreDoneOnTheGuestsDevice() throws Exception {
		CallActivity screen = InCall.guestJoins("", "", "");
		InCall.cameraOn(screen);

		command("RTCCSELECTPICTURE");
		assertEquals("image/*", shadowOf(screen).getNextStartedActivityForResult().intent.getType());
		command("RTCCSELECTVIDEO");
		assertEquals("video/*", shadowOf(screen).getNextStartedActivityForResult().intent.getType());
		command("RTCCSELECTMEDIA");
		assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(ShareDialogFragment.TAG));

		command("RTCCSELECTPHOTO");
		Engine.await(() -> Engine.calls("nDCShareSend").size() == 1);
		assertNotNull(screen.imageView.getDrawable());
		command("RTCCSTOPPICTURE");
		assertEquals(1, Engine.calls("nDCShareSendStop").size());
		assertNull(screen.imageView.getDrawable());
	}

	/** The other side's picture shows here whole, in its size and colour, until the other side stops; nothing is sent. */
	@Test
	public void theOtherSidesPictureIsShownUntilItStops() throws Exception {
		CallActivity screen = InCall.guestJoins("", "", "");
		Engine.sharePicture(640, 480, Color.RED);
		Engine.settle();
		Bitmap shown = ((BitmapDrawable) screen.imageView.getDrawable()).getBitmap();
		assertEquals(List.of(640, 480), List.of(shown.getWidth(), shown.getHeight()));
		int pixel = shown.getPixel(10, 10);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
		assertTrue(Engine.calls("nDCShareSend").isEmpty());

		Engine.stopPicture();
		Engine.settle();
		assertNull(screen.imageView.getDrawable());
	}

	private static void command(String text) {
		Engine.sendInBand(text);
		Engine.settle();
	}

	/** Opens the share dialog from the bar and picks a choice (0 camera picture, 1 gallery picture, 2 video). */
	private static void choose(CallActivity screen, int choice) {
		screen.localCallBar.find(CallButton.SHARE_MEDIA).performClick();
		Engine.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(choice), choice, choice);
		Engine.settle();
	}

	/** A picture in the device's gallery. */
	private static Uri picture(Activity context, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		File file = new File(context.getExternalFilesDir("Pictures"), "photo.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}
}
