/*
 * Stand-in for the device's screen capture, which Robolectric (4.18) does not have: the system's media projection
 * service (the grant its consent screen returns, and the projection token the app starts and stops), its rule that
 * only apps targeting Android 14 or later must register a callback before capturing, and the display compositor
 * that draws the screen into the surface of each virtual display. Robolectric's ImageReader hands out images without
 * pixel planes; ScreenImage gives them the pixels of the composed screen.
 *
 * The host answers the consent screen the app opens (MediaProjectionManager.createScreenCaptureIntent) with grant(),
 * as a user who starts the capture, and lets the screen show something with compose(colour).
 * Declared in src/test/resources/robolectric.properties: host.Projection$VirtualDisplays, host.Projection$ScreenImage.
 */
package host;

import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.shadow.api.Shadow.invokeConstructor;

public final class Projection {
	/** MediaProjection.MEDIA_PROJECTION_REQUIRES_CALLBACK: enabled for apps that target Android 14 or later. */
	private static final long REQUIRES_CALLBACK = 269849258L;

	private static final List<WeakReference<VirtualDisplay>> displays = new CopyOnWriteArrayList<>();
	private static volatile int screen = Color.BLACK;
	private static volatile Token token;

	private Projection() {
	}

	/** A new process: no projection granted, no virtual display, a black screen, the platform's rules as they were. */
	public static void reset() {
		token = null;
		displays.clear();
		screen = Color.BLACK;
		Compatibility.clearBehaviorChangeDelegate();
	}

	/** The consent screen's answer when the user starts the capture: the result data, holding a new projection. */
	public static Intent grant() {
		final int targetSdk = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
		Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
			@Override
			public boolean isChangeEnabled(long changeId) {
				return changeId != REQUIRES_CALLBACK || targetSdk > Build.VERSION_CODES.TIRAMISU;
			}
		});
		token = new Token();
		Bundle extras = new Bundle();
		extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
		return new Intent().putExtras(extras);
	}

	/** Whether the app has started the last granted projection and not stopped it. */
	public static boolean capturing() {
		Token last = token;
		return last != null && last.started && !last.stopped;
	}

	/** The screen shows this colour: each live virtual display receives a frame of it. */
	public static void compose(int color) {
		screen = color;
		for (WeakReference<VirtualDisplay> ref : displays) {
			VirtualDisplay display = ref.get();
			if (display == null || !display.getDisplay().isValid() || display.getSurface() == null) {
				displays.remove(ref);
				continue;
			}
			Surface surface = display.getSurface();
			Canvas canvas = surface.lockCanvas(null);
			canvas.drawColor(color);
			surface.unlockCanvasAndPost(canvas);
		}
	}

	/** The system's side of a projection: the app starts it when it makes its MediaProjection, and stops it. */
	static final class Token extends IMediaProjection.Stub {
		volatile boolean started;
		volatile boolean stopped;
		private IMediaProjectionCallback callback;

		@Override
		public void start(IMediaProjectionCallback callback) {
			this.callback = callback;
			started = true;
		}

		@Override
		public void stop() throws RemoteException {
			stopped = true;
			if (callback != null) {
				callback.onStop();
			}
		}

		@Override
		public boolean canProjectAudio() {
			return false;
		}

		@Override
		public boolean canProjectVideo() {
			return true;
		}

		@Override
		public boolean canProjectSecureVideo() {
			return false;
		}

		@Override
		public int applyVirtualDisplayFlags(int flags) {
			return flags;
		}

		/**
		 * The callback is ignored, so only the callback given to start() hears onStop. The
		 * system's projection records every registered callback.
		 */
		@Override
		public void registerCallback(IMediaProjectionCallback callback) {
		}

		@Override
		public void unregisterCallback(IMediaProjectionCallback callback) {
		}

		@Override
		public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
			return null;
		}

		@Override
		public int getTaskId() {
			return -1;
		}

		@Override
		public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
		}

		@Override
		public void setTaskId(int taskId) {
		}

		@Override
		public boolean isValid() {
			return !stopped;
		}

		@Override
		public void notifyVirtualDisplayCreated(int displayId) {
		}
	}

	/** The compositor's list of virtual displays: each one made is kept (weakly) until it is released. */
	@Implements(VirtualDisplay.class)
	public static class VirtualDisplays {
		@RealObject
		private VirtualDisplay realDisplay;

		@Implementation
		protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
			invokeConstructor(VirtualDisplay.class, realDisplay, ClassParameter.from(DisplayManagerGlobal.class, global),
					ClassParameter.from(Display.class, display), ClassParameter.from(IVirtualDisplayCallback.class, token),
					ClassParameter.from(Surface.class, surface));
			displays.add(new WeakReference<>(realDisplay));
		}
	}

	/** An image of an ImageReader holds the pixels of the composed screen (RGBA, one plane). */
	@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
	public static class ScreenImage extends ShadowImageReader.ShadowSurfaceImage {
		@RealObject
		private Image realImage;

		@Implementation
		protected Image.Plane[] getPlanes() {
			int width = realImage.getWidth();
			int height = realImage.getHeight();
			int color = screen;
			// Always one RGBA plane with 4 bytes per pixel, whatever format the ImageReader was
			// made with, where a real image's planes follow that format (three for YUV). Every
			// pixel is the last composed colour.
			ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
			for (int i = 0; i < width * height; i++) {
				pixels.put((byte) Color.red(color)).put((byte) Color.green(color)).put((byte) Color.blue(color)).put((byte) Color.alpha(color));
			}
			pixels.rewind();
			return new Image.Plane[]{new Plane(width * 4, pixels)};
		}
	}

	/**
	 * Rows are packed with no padding, so the row stride is exactly width times 4, whereas a
	 * device's row stride may be larger.
	 */
	private static final class Plane extends Image.Plane {
		private final int rowStride;
		private final ByteBuffer buffer;

		Plane(int rowStride, ByteBuffer buffer) {
			this.rowStride = rowStride;
			this.buffer = buffer;
		}

		@Override
		public int getRowStride() {
			return rowStride;
		}

		@Override
		public int getPixelStride() {
			return 4;
		}

		@Override
		public ByteBuffer getBuffer() {
			return buffer;
		}
	}
}
