/*
 * Static helpers for a call screen: bitmap scaling, path joining, reading a file as text, a USB
 * camera permission request, and checks on the call's video and screen-share modules. The video
 * checks combine the sending and receiving flags of call.videoModule and call.screenshareModule
 * with the use case's options. isVideoBlocked is the shared gate for needsLocalVideoRefresh and
 * isRemoteVideoVisible. updateVideoState and checkCallState change the options and stop local
 * video when the use case cannot take a picture while video is being sent.
 */
package app.call.usb;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import app.call.sharing.ShareType;
import app.call2.ScreenshareModule;
import app.call2.VideoModule;
import app.session.state.CallOptions;
import app.session.state.UsecaseBuilder;
import app.util.AppInfo;

import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.ProgressivexImageView;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import okio.BufferedSource;
import okio.Okio;

public class CallUtils {

	/**
	 * Pattern is four-digit year, month and day, an underscore, then 24-hour time; Locale.US keeps
	 * the digits the same on every device.
	 */
	public static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss",
			Locale.US);

	public enum NetworkType {
		UNKNOWN(""), MOBILE_2G("2G"), MOBILE_3G("3G"), MOBILE_4G("4G"), MOBILE_5G("5G"), WIFI("WiFi");

		/**
		 * Name of the network type as reported to the engine; empty when unknown.
		 */
		public final String label;

		NetworkType(String label) {
			this.label = label;
		}
	}

	/**
	 * Fits the longer side to maxSize and keeps the aspect ratio. A 4000x3000 bitmap with maxSize
	 * 1000 has ratio 1.333 and becomes 1000x750. A square one takes the else branch and becomes
	 * maxSize by maxSize. Smaller bitmaps are scaled up the same way.
	 */
	public static Bitmap scaleBitmap(final Bitmap bitmap, final int maxSize) {
		int outWidth;
		int outHeight;
		final float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
		if (ratio > 1.0F) {
			outWidth = maxSize;
			outHeight = (int) (maxSize / ratio);
		} else {
			outHeight = maxSize;
			outWidth = (int) (maxSize * ratio);
		}

		return Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
	}

	/**
	 * Joins two path segments with "/" and collapses leading slashes into a single one.
	 */
	public static String joinPaths(final String path1, final String path2) {
		// TextUtils.isEmpty treats null and the empty string alike.
		final boolean path1IsEmpty = TextUtils.isEmpty(path1);
		final boolean path2IsEmpty = TextUtils.isEmpty(path2);

		if (path1IsEmpty && path2IsEmpty) {
			return null;
		} else {

			String result;
			if (path1IsEmpty) {
				result = "/" + path2;
			} else if (path2IsEmpty) {
				result = "/" + path1;
			} else {
				result = "/" + path1 + "/" + path2;
			}

			// joinPaths("a", "b") gives "/a/b". joinPaths("/a", "b") builds "//a/b", which the
			// pattern turns into "/a/b". Only leading slashes collapse, so a doubled slash in the
			// middle stays.
			return result.replaceAll("^/+", "/");
		}
	}

	/**
	 * Returns false after turning local video off for fullscreen when the use case does not keep
	 * video while a picture is taken and video is being sent; otherwise returns true and changes
	 * nothing.
	 */
	public static boolean updateVideoState(UsecaseBuilder usecaseBuilder, Call call,
								ProgressivexImageView picture) {
		final VideoModule videoHandler = call.videoModule;
		// fullscreen is true when the use case, in its current state, cannot take a picture while
		// video runs.
		final boolean fullscreen = !usecaseBuilder.usecase.canTakePictureWithVideo(usecaseBuilder.state);
		final boolean isSending = videoHandler.isSending();

		if (fullscreen && isSending) {
			usecaseBuilder.options.localVideoEnabled = true;
			videoHandler.releaseProducer();
			usecaseBuilder.options.fullscreen = true;
			videoHandler.stop();
			return false;
		}
		return true;
	}

	public static boolean checkCallState(UsecaseBuilder usecaseBuilder, Call call) {
		final ScreenshareModule screenshare = call.screenshareModule;

		// While a screen share is being received, nothing is released or changed and the result is
		// false.
		if (screenshare.isReceiving()) {
			return false;
		}
		// The screen-share producer is released before the fullscreen check, so it is released on
		// every path past the receiving test.
		screenshare.releaseProducer();
		final VideoModule videoHandler = call.videoModule;

		boolean fullscreen = !usecaseBuilder.usecase.canTakePictureWithVideo(usecaseBuilder.state);
		final boolean isSending = videoHandler.isSending();
		final boolean isScreenSharing = screenshare.isSending();
		// Same fullscreen switch as updateVideoState, plus a restart handler registered first when
		// no screen share is outgoing.
		if (fullscreen && isSending) {
			if (!isScreenSharing) {
				Rtcc.instance().bus().register(new VideoRestartHandler(call));
			}

			usecaseBuilder.options.localVideoEnabled = true;
			videoHandler.releaseProducer();
			usecaseBuilder.options.fullscreen = true;
			videoHandler.stop();
			return false;
		}
		// With no share going out, one is started and false is returned; with a share already
		// going out, nothing starts and true is returned.
		if (!isScreenSharing) {
			screenshare.startShare();
		}
		return isScreenSharing;
	}

	/**
	 * Returns false with no call, with blocked video, or while ProgressivexImageView is running.
	 * Returns true when only receiving video or when no camera source is set. In any other case,
	 * returns true unless a back camera is sending or the producer is a MyVideoProducerPlayerView.
	 */
	public static boolean needsLocalVideoRefresh(UsecaseBuilder usecaseBuilder, Call call) {
		if (call == null) {
			return false;
		} else {
			if (isVideoBlocked(usecaseBuilder, call, call.screenshareModule)) {
				return false;
			} else if (ProgressivexImageView.isRunning()) {
				return false;
			} else if (call.videoModule.isReceiving() && !call.videoModule.isSending()) {
				return true;
			} else {
				final VideoModule.CameraSource producer = call.options.getCameraSource();
				if (producer == null) {
					return true;
				} else {
					return !(call.videoModule.isSending() && producer.isBack())
							&& !(call.videoModule.getProducer() instanceof MyVideoProducerPlayerView);
				}
			}
		}
	}

	/**
	 * Returns false with no call or blocked video. Returns true when not sending, or when sending
	 * without receiving. When both sending and receiving, returns true only for a back camera or a
	 * MyVideoProducerPlayerView producer, and false with no camera source.
	 */
	public static boolean isRemoteVideoVisible(UsecaseBuilder usecaseBuilder, Call call) {
		if (call == null || isVideoBlocked(usecaseBuilder, call, call.screenshareModule)) {
			return false;
		} else {
			if (call.videoModule.isSending() && !call.videoModule.isReceiving()) {
				return true;
			} else if (call.videoModule.isSending()) {
				final VideoModule.CameraSource producer = call.options.getCameraSource();
				if (producer == null) {
					return false;
				} else {
					return producer.isBack()
							|| call.videoModule.getProducer() instanceof MyVideoProducerPlayerView;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Receiving on videoModule always blocks. Sending blocks unless call.screenshareModule is also
	 * sending and the layout is SCREEN. When callers pass call.screenshareModule as videoModule,
	 * as both do here, a sending share blocks unless the layout is SCREEN.
	 */
	public static boolean isVideoBlocked(UsecaseBuilder usecaseBuilder, Call call, ScreenshareModule videoModule) {
		if (videoModule.isReceiving()) {
			return true;
		} else if (videoModule.isSending()) {
			if (call.screenshareModule.isSending() && usecaseBuilder.options.layout == ShareType.SCREEN) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Reads the whole file as UTF-8; any failure, including a missing file, gives null, and errors
	 * on close are ignored.
	 */
	public static String readFileAsString(final File file) {
		BufferedSource bufferedSource = null;
		try {
			bufferedSource = Okio.buffer(Okio.source(file));
			return bufferedSource.readUtf8();
		} catch (Exception e) {
			return null;
		} finally {
			if (bufferedSource != null) {
				try {
					bufferedSource.close();
				} catch (IOException e) {
					// silently ignore
				}
			}
		}
	}

	/**
	 * Requests permission only outside an instant app, with a call whose video module is sending,
	 * and when options are null or set to auto start. An absent device, or one that already has
	 * permission, is left alone.
	 */
	public static void requestUsbCameraIfNeeded(Context activity, Call call, CallOptions options) {
		Log.d("USBCamera", (new StringBuilder()).append("requestUsbCameraIfNeeded() called with: context = [").append(activity).append("]").toString());
		if (!(AppInfo.isInstantApp(activity))) {
			if (call != null) {
				final boolean audioSending = call.videoModule.isSending();
				if (audioSending) {
					if (options == null || options.autoStart) {
						Device usbCameraDevice = DeviceManager.instance(activity).getDevice();
						if (usbCameraDevice != null && !usbCameraDevice.hasPermission()) {
							Log.d("USBCamera", "requestUsbCameraIfNeeded: requestPermission");
							usbCameraDevice.requestPermission();
						}
					}
				}
			}
		}
	}

}
