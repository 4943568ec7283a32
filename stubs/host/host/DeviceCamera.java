/*
 * Stand-in for the device's camera hardware where Robolectric's camera shadow (ShadowCamera, which it extends) gives
 * nothing: a picture taken is a real JPEG of the camera's picture size (of a grey scene), handed to the JPEG callback
 * as the camera does (the raw callback gets no data, as on devices without a raw buffer), or a failure when the test
 * makes the camera fail; and a started preview delivers frames of its preview size (NV21) to the preview callback,
 * on the looper of the thread that started it, when the test lets time pass for it (preview(n)).
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	private static volatile boolean failing;
	private static DeviceCamera previewing;
	private Looper previewLooper;

	/** A new process: the cameras take pictures, none previews. */
	public static synchronized void reset() {
		failing = false;
		previewing = null;
	}

	/** Whether the cameras fail to take pictures from now on (takePicture throws, as a failing camera does). */
	public static void failPictures(boolean fail) {
		failing = fail;
	}

	/** The camera that previews sends this many frames, on the thread that started its preview. */
	public static void preview(int frames) {
		final DeviceCamera camera;
		synchronized (DeviceCamera.class) {
			camera = previewing;
		}
		if (camera == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		new Handler(camera.previewLooper).post(() -> {
			for (int i = 0; i < frames && camera.isPreviewing(); i++) {
				// Each frame is a fresh, all-zero buffer, while a real Camera fills its preview
				// buffers with the sensor's image.
				camera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
			}
		});
	}

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		synchronized (DeviceCamera.class) {
			previewLooper = Looper.myLooper();
			previewing = this;
		}
	}

	@Implementation
	@Override
	protected void stopPreview() {
		super.stopPreview();
		synchronized (DeviceCamera.class) {
			if (previewing == this) {
				previewing = null;
			}
		}
	}

	@Implementation
	@Override
	protected void release() {
		stopPreview();
		super.release();
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (failing) {
			throw new RuntimeException("takePicture failed");
		}
		// Taking a picture stops the preview; the app starts it again.
		stopPreview();
		Camera camera = realCamera();
		// The callbacks run at once, inside takePicture, while a real Camera returns from
		// takePicture first and delivers them later on its event looper.
		if (shutter != null) {
			shutter.onShutter();
		}
		if (raw != null) {
			raw.onPictureTaken(null, camera);
		}
		if (jpeg != null) {
			Camera.Size size = getParameters().getPictureSize();
			Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.GRAY);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}

	private Camera realCamera() {
		return org.robolectric.util.ReflectionHelpers.getField(this, "realCamera");
	}
}
