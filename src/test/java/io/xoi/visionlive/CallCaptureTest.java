/*
 * Tests picture capture during a guest's call, driven by the agent's in-band requests. guestJoins
 * takes three JSON fragments that configure the use case, such as the megapixel cap, the
 * save-picture settings and the OCR frame. Each test checks the messages sent back, the files in
 * the uploads directory, the backend's OCR posts and the collimator on the producer. DeviceCamera
 * and PlayServicesDevice stand in for the device, to fail a capture or to feed frames that show a
 * code.
 */
package io.xoi.visionlive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.internal.ui.CallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.media.export.MediaFiles;
import host.Backend;
import host.DeviceCamera;
import host.Engine;
import host.Host;
import host.PlayServicesDevice;
import uvc.producer.Collimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The high-resolution pictures the agent asks for, the OCR of a document the camera shows,
 * and the live reading of the codes it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CallCaptureTest {
	/** The use case keeps its pictures in the cloud (PNG); the guest's pictures are at most 1 megapixel. */
	private static final String SAVE_PICTURE = ",\"save_picture\":4";
	/**
	 * The entry's id 4 is the one that SAVE_PICTURE selects.
	 */
	private static final String SAVE_PICTURES = ",\"savePictures\":[{\"id\":4,\"save_media\":\"cloud\",\"picture_type\":\"png\"}]";

	@After
	public void stop() {
		Host.stop();
	}

	/**
	 * The agent asks for a high-resolution picture: its thumbnail goes at once over the data channel, the picture
	 * (at most the guest's megapixels) is saved with its metadata for the upload; the agent can delete it.
	 */
	@Test
	public void highResolutionPictureIsSentAsAThumbnailAndSaved() throws Exception {
		CallActivity screen = InCall.guestJoins(",\"uhd_max_mpixels\":1", SAVE_PICTURE, SAVE_PICTURES);
		InCall.cameraOn(screen);
		Engine.sendInBand("RTCC_UHD_SAVE");
		Engine.settle();

		Engine.NativeCall thumbnail = Engine.last("nDCThumbnailSend");
		byte[] jpeg = (byte[]) thumbnail.arg(0);
		// The thumbnail must stay under 32768 bytes and have its longest side at exactly 500
		// pixels.
		assertTrue(jpeg.length < 32768);
		Bitmap small = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(500, Math.max(small.getWidth(), small.getHeight()));
		// The fourth argument of the thumbnail call is the picture's id, which names both the .jpg
		// and the .meta file in the uploads directory.
		String id = (String) thumbnail.arg(3);
		File uploads = MediaFiles.getUploadsDir(RuntimeEnvironment.getApplication());
		File picture = new File(uploads, id + ".jpg");
		File metadata = new File(uploads, id + ".meta");
		Engine.await(() -> picture.exists() && metadata.exists());
		Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
		// 1024 × 1024 is 1,048,576 pixels, so a saved picture of 1280 × 820 (1,049,600 pixels)
		// would fail this check.
		assertTrue("at most 1 megapixel", saved.getWidth() * saved.getHeight() <= 1024 * 1024);
		assertTrue("turned upright as the back camera is mounted", saved.getHeight() > saved.getWidth());
		JsonObject meta = JsonParser.parseString(new String(Files.readAllBytes(metadata.toPath()))).getAsJsonObject();
		assertEquals("UHD", meta.get("origin").getAsString());
		assertEquals(CallActivity.group, meta.get("localGroup").getAsString());

		// Deleting by id must remove both files, and the reply echoes the same id array.
		Engine.sendInBand("RTCC_UHD_DELETE[\"" + id + "\"]");
		Engine.await(() -> !InCall.sent("RTCC_UHD_DELETED").isEmpty());
		assertEquals(List.of("RTCC_UHD_DELETED[\"" + id + "\"]"), InCall.sent("RTCC_UHD_DELETED"));
		assertFalse(picture.exists() || metadata.exists());
	}

	/** A camera that fails to take the picture: the agent is told. */
	@Test
	public void failedHighResolutionPictureIsReported() throws Exception {
		CallActivity screen = InCall.guestJoins(",\"uhd_max_mpixels\":1", SAVE_PICTURE, SAVE_PICTURES);
		InCall.cameraOn(screen);
		DeviceCamera.failPictures(true);
		Engine.sendInBand("RTCC_UHD_SAVE");
		Engine.settle();
		// The failure is reported with the code exactly as shown, and no thumbnail is ever sent.
		assertEquals(List.of("RTCC_UHD_FAILED{\"error\":\"003\"}"), InCall.sent("RTCC_UHD_FAILED"));
		assertTrue(Engine.calls("nDCThumbnailSend").isEmpty());
	}

	/**
	 * The agent frames a document (the use case's frame is drawn over the camera) and asks for the OCR of its front,
	 * then of its back: each picture is posted for recognition (the back with the front taken before) and the agent
	 * is told it succeeded.
	 */
	@Test
	public void documentSidesArePostedForRecognition() throws Exception {
		// With a ratio of 1.5 and a safe area of 0.2, the frame is 1.5 times as wide as it is tall
		// and at most 0.8 of the producer's width.
		CallActivity screen = InCall.guestJoins("", ",\"ocr_collimator_ratio\":1.5,\"ocr_safe_area\":0.2", "");
		InCall.cameraOn(screen);
		Backend backend = Host.backend();
		Engine.sendInBand("RTCCSTARTCOLLIMATOR");
		assertEquals(List.of("RTCCSTARTEDCOLLIMATOR"), InCall.sent("RTCCSTARTEDCOLLIMATOR"));
		Collimator collimator = screen.producerWrapper.collimator;
		assertTrue(collimator.enabled);
		assertEquals("the use case's document frame, inside its safe area", 1.5f, collimator.frame.width() / (float) collimator.frame.height(), 0.02f);
		// The +1 allows for rounding. With a 640-pixel producer, for example, the frame may be up
		// to 513 pixels wide.
		assertTrue(collimator.frame.width() <= screen.producerWrapper.getWidth() * 0.8f + 1);
		Engine.sendInBand("RTCCSTOPCOLLIMATOR");
		assertEquals(List.of("RTCCSTOPPEDCOLLIMATOR"), InCall.sent("RTCCSTOPPEDCOLLIMATOR"));
		assertFalse(collimator.enabled);

		Engine.sendInBand("RTCCOCR0");
		Engine.await(() -> InCall.sent("RTCCOCR").size() == 1);
		assertEquals(List.of("RTCCOCRSUCCESS"), InCall.sent("RTCCOCR"));
		assertEquals(List.of("front"), parts(backend.last("POST", "v2/ocr")));

		Engine.sendInBand("RTCCOCR1");
		Engine.await(() -> InCall.sent("RTCCOCR").size() == 2);
		assertEquals(List.of("RTCCOCRSUCCESS", "RTCCOCRSUCCESS"), InCall.sent("RTCCOCR"));
		// The second post carries both sides, front and back, because the front taken earlier is
		// sent again with the back.
		assertEquals(List.of("front", "back"), parts(backend.last("POST", "v2/ocr")));
	}

	/** Without a running camera there is no picture to read: the agent is told at once. */
	@Test
	public void ocrWithoutCameraFails() throws Exception {
		InCall.guestJoins("", "", "");
		Engine.sendInBand("RTCCOCR0");
		Engine.await(() -> !InCall.sent("RTCCOCR").isEmpty());
		assertEquals(List.of("RTCCOCRERROR"), InCall.sent("RTCCOCR"));
	}

	/** Live code reading: a code the camera shows is told to the agent once it is read twice, until the reading stops. */
	@Test
	public void liveReadingReportsTheCodeTheCameraShows() throws Exception {
		CallActivity screen = InCall.guestJoins("", "", "");
		InCall.cameraOn(screen);
		Engine.sendInBand("RTCC_LIVE_QR_START");
		Engine.settle();
		assertEquals(List.of("RTCC_LIVE_QR_STARTED"), InCall.sent("RTCC_LIVE_QR_START"));

		PlayServicesDevice.showCode("https://example.com/parcel/42", true);
		DeviceCamera.preview(40);
		// The first 40 frames are enough to trigger a detection. The next 40, for 80 in total,
		// show that the same code is not reported a second time.
		Engine.await(() -> !InCall.sent("RTCC_LIVE_QR_DETECTED").isEmpty());
		DeviceCamera.preview(40);
		Engine.await(() -> Engine.calls("nSendVideoByteArray").size() >= 80);
		assertEquals(List.of("RTCC_LIVE_QR_DETECTED{\"type\":\"qr\",\"content\":\"https:\\/\\/example.com\\/parcel\\/42\"}"),
				InCall.sent("RTCC_LIVE_QR_DETECTED"));

		Engine.sendInBand("RTCC_LIVE_QR_STOP");
		Engine.settle();
		assertEquals(List.of("RTCC_LIVE_QR_STOPPED"), InCall.sent("RTCC_LIVE_QR_STOP"));
	}

	/** The names of the parts of a posted multipart body. */
	private static List<String> parts(Backend.Exchange post) {
		List<String> names = new java.util.ArrayList<>();
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("; name=\"([^\"]+)\"").matcher(post.bodyText());
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		return names;
	}
}
