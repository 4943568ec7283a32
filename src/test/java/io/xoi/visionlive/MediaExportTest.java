package io.xoi.visionlive;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.permission.PermissionsActivity;

import app.media.export.SaveMediaTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

import host.Host;
import host.Screens;

import static host.Engine.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 14, job 1: a picture the call keeps on the device (saved as the call's picture capture saves it, with
 * SaveMediaTask and the call's metadata) is exported to the device's media store; below Android 10 it is copied to
 * the public pictures folder once the user grants the storage permissions that PermissionsActivity asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExportTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final int sdk = Build.VERSION.SDK_INT;

	@After
	public void stop() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		Host.stop();
	}

	@Test
	public void aPictureKeptOnTheDeviceGoesToTheMediaStore() throws Exception {
		Host.startApp();
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// the media store's first picture row: the file the picture is written to
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);

		save(picture("site-7"));
		await(() -> written.size() > 0);
		ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
		assertEquals("site-7.jpg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals(Environment.DIRECTORY_PICTURES, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		Bitmap exported = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
		assertEquals(64, exported.getWidth());
		assertEquals(48, exported.getHeight());
	}

	@Test
	public void belowAndroid10TheStoragePermissionIsAskedThenThePictureIsCopied() throws Exception {
		Host.startApp();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
		save(picture("site-8"));
		Screens.idle();
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertNotNull("the storage permission is asked", ask);
		assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
		Activity prompt = Screens.launch(ask);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		assertArrayEquals(storage, shadowOf(prompt).getLastRequestedPermission().requestedPermissions);

		// the user grants them
		shadowOf(app).grantPermissions(storage);
		prompt.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.app_name) + "/site-8.jpg");
		File saved = new File(app.getFilesDir(), "universal/pictures/exports/site-8.jpg");
		await(() -> !saved.exists());
		assertEquals(64, BitmapFactory.decodeFile(exported.getPath()).getWidth());
		assertTrue(prompt.isFinishing());
	}

	/** A picture of the call, with the metadata the call's capture gives it (use case 12 keeps pictures on the device). */
	private static Metadata picture(String name) {
		Usecase.SavePicture savePicture = new Usecase.SavePicture();
		savePicture.media = Usecase.SavePicture.Media.LOCAL;
		return new Metadata(12, name, System.currentTimeMillis(), 5000, "REF-1", "case-1", Metadata.Origin.CAMERA,
				0, 0, null, "prod", "call-group", Metadata.storageFor(savePicture), Metadata.Extension.JPG);
	}

	private void save(Metadata metadata) {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		SaveMediaTask task = new SaveMediaTask(app, bitmap, metadata);
		task.execute();
		await(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}
}
