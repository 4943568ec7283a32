/*
 * Checks that a high-resolution picture asked for in a call whose use case keeps pictures on the
 * device is exported. callKeepingPictures sets up the call and pictureTaken triggers the picture
 * and returns its name. From Android 10 the test reads the media store row and bytes through
 * Robolectric's content resolver shadow; below it the other test lowers the SDK level and answers
 * the storage permission prompt.
 */
package io.xoi.visionlive;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanmezo.universal.permission.PermissionsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

import app.media.export.MediaFiles;
import app.permission.Permissions;
import host.Backend;
import host.Engine;
import host.Host;
import host.Screens;

import static host.Engine.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A picture the other side takes in the call (RTCC_UHD_SAVE), which the use case keeps on the device,
 * is saved by the call's SaveMediaTask and exported by MediaExporter to the device's media store; below Android 10 it
 * is copied to the public pictures folder once the user grants the storage permissions that PermissionsActivity asks
 * for.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExportTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The real SDK level, kept because a test overwrites the static Build.VERSION.SDK_INT, which
	 * outlives the test.
	 */
	private final int sdk = Build.VERSION.SDK_INT;

	@After
	public void stop() {
		// Restored before Host.stop so later tests run at the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		Host.stop();
	}

	@Test
	public void aPictureTakenInTheCallGoesToTheMediaStore() throws Exception {
		callKeepingPictures("local");
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// the media store's first picture row: the file the picture is written to
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Registered before the picture is taken, so the export's first bytes already land in
		// written.
		resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);

		String name = pictureTaken();
		// The export runs off the test thread; waiting for any bytes means the insert has been
		// made.
		await(() -> written.size() > 0);
		ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
		assertEquals(name + ".jpg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals(Environment.DIRECTORY_PICTURES, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		// the picture as the call saved it (the call keeps its high-resolution pictures in the uploads folder)
		Bitmap exported = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
		Bitmap saved = BitmapFactory.decodeFile(new File(MediaFiles.getUploadsDir(app), name + ".jpg").getPath());
		assertEquals(saved.getWidth(), exported.getWidth());
		assertEquals(saved.getHeight(), exported.getHeight());
	}

	@Test
	public void belowAndroid10TheStoragePermissionIsAskedThenThePictureIsCopied() throws Exception {
		callKeepingPictures("local");
		// Lowered only after the call is set up and before the picture, so only the export sees
		// Android 9.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
		String name = pictureTaken();
		Activity prompt = Screens.launch(InCall.awaitStarted(PermissionsActivity.class));
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		// Exactly the two storage permissions, write then read, are asked for.
		assertArrayEquals(storage, shadowOf(prompt).getLastRequestedPermission().requestedPermissions);

		// the user grants them: the saved picture moves to the app's folder of the public pictures
		InCall.grantAsked(prompt);
		File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name) + "/" + name + ".jpg");
		File saved = new File(MediaFiles.getUploadsDir(app), name + ".jpg");
		// The saved file disappears once the copy is done, so this waits for the move instead of a
		// fixed delay.
		await(() -> !saved.exists());
		assertTrue(BitmapFactory.decodeFile(exported.getPath()).getWidth() > 0);
		// The permission screen finishes itself after the grant.
		assertTrue(prompt.isFinishing());
	}

	/**
	 * A guest's call, joined by the link with code 123456 (the use case distributes its calls by code), whose use case
	 * keeps its pictures in this place ({@code media}: "local" on the device, "cloud" for the upload); the camera is on.
	 */
	static void callKeepingPictures(String media) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Backend backend = Host.startApp();
		// Grants every permission the app reports as required before the link is opened.
		shadowOf(app).grantPermissions(Permissions.getRequiredPermissions(app));
		// save_picture 4 points at the savePictures entry with id 4, whose save_media is the media
		// argument.
		InCall.putReference("", ",'call_distribution':2,'save_picture':4", "", "", "", ",'savePictures':[{'id':4,'save_media':'" + media + "'}]");
		Screens.launch(Screens.intentFor(InCall.LINK + "?pin=123456"));
		// the agent calls once the guest's app has told the backend it waits for the call
		await(() -> backend.last("POST", "v2/calls") != null);
		Engine.ring("Agent");
		InCall.cameraOn(InCall.callScreen().get());
	}

	/**
	 * The other side asks for a high-resolution picture (RTCC_UHD_SAVE); the call's SaveMediaTask saves it. Its name,
	 * the id of the thumbnail sent at once.
	 */
	static String pictureTaken() {
		// Counts the thumbnails sent so far, so the wait below needs a new one even if earlier
		// pictures were sent.
		int thumbnails = Engine.calls("nDCThumbnailSend").size();
		Engine.sendInBand("RTCC_UHD_SAVE");
		await(() -> Engine.calls("nDCThumbnailSend").size() > thumbnails);
		// The fourth argument of the latest nDCThumbnailSend is the picture's name, which is also
		// the saved file's base name.
		return (String) Engine.last("nDCThumbnailSend").arg(3);
	}
}
