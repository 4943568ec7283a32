/*
 * Static helpers for views. They toggle a thumbnail outline and elevation, add a source view's
 * padding onto another view after layout, convert between normalized 0–1 positions and 16-bit
 * integer or pixel forms, and add or remove window views while discarding failures. The conversion
 * helpers come in pairs, so a value encoded by one is decoded by its partner when the same
 * inversion flag is passed.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.annotation.Keep;

import uvc.producer.ThumbnailOutlineProvider;

import io.xoi.visionlive.R;

@Keep
public class ViewUtils {
	public static final float MAX_INT = Integer.parseInt("FFFF", 16); // 65535 -> 100%
	public static final float MAX_IN_BOUNDS = Integer.parseInt("FFFE", 16); // 65534 -> bounded: 65535 means outside of view
	public static final int MINIMUM_TIME_INTERVAL_FOR_POINTER = 30;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void applyThumbnailEffects(View view, boolean visible) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		final Resources resources = view.getResources();
		if (resources.getBoolean(R.bool.universal_thumbnail_outline)) {
			// A provider is created only when one of this type is not already installed, so
			// repeated calls with visible set to true reuse it.
			if (visible && !(view.getOutlineProvider() instanceof ThumbnailOutlineProvider)) {
				view.setOutlineProvider(new ThumbnailOutlineProvider());
			}
			view.setClipToOutline(visible);
		}
		if (resources.getBoolean(R.bool.universal_thumbnail_elevation)) {
			view.setElevation(visible ? resources.getDimensionPixelSize(R.dimen.universal_thumbnail_elevation) : 0);
		}
	}

	public static void addPaddingTakenByFitSystemWindows(final View src, final View dst) {
		src.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener unregisters itself on the first layout pass, so src's padding is
				// added to dst only once; if it stayed registered, each later layout would stack
				// the padding again.
				src.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int paddingLeft;
				int paddingTop;
				int paddingRight;
				int paddingBottom;
				paddingLeft = dst.getPaddingLeft() + src.getPaddingLeft();
				paddingTop = dst.getPaddingTop() + src.getPaddingTop();
				paddingRight = dst.getPaddingRight() + src.getPaddingRight();
				paddingBottom = dst.getPaddingBottom() + src.getPaddingBottom();
				dst.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			}
		});
	}

	public static int floatPercentToIntPercent(float floatPercent) {
		// Scales 0–1 onto 0–65535 and truncates, e.g. 0.5f becomes 32767.
		return (int) (floatPercent * MAX_INT);
	}

	public static int floatPercentToIntPercentBounded(float floatPercent, boolean invertY) {
		// -1 marks a point outside the view and maps to 65535, the one value above the in-bounds
		// range. Other values scale onto 0–65534, e.g. 0.25f with invertY becomes 0.75 × 65534 =
		// 49150.
		if (floatPercent == -1) {
			return (int) MAX_INT;
		}
		return (int) ((invertY ? 1 - floatPercent : floatPercent) * MAX_IN_BOUNDS);
	}

	public static float intPercentToFloatPercent(int intPercent) {
		return intPercent / MAX_INT;
	}

	public static float intPercentBoundedToFloatPixel(int intPercent, int dimensionPixel, boolean invertY) {
		// Any value above 65534, that is 65535, decodes to -1 for outside. Otherwise 32767 over a
		// 1000-pixel dimension gives about 500 pixels.
		float value = intPercent / MAX_IN_BOUNDS;
		if (value > 1.0f) {
			return -1;
		}
		return (invertY ? 1 - value : value) * dimensionPixel;
	}

	public static int remap(int input, int inputA, int inputB, int outputA, int outputB) {
		// Linearly maps input from [inputA, inputB] onto [outputA, outputB], and inputA must
		// differ from inputB. The product is formed in int arithmetic before the float division,
		// so it must fit in an int. Example: remap(5, 0, 10, 100, 200) = 100 + 500 / 10 = 150.
		return (int) (outputA + ((float) ((outputB - outputA) * (input - inputA))) / (inputB - inputA));
	}

	public static float remap(float input, float inputA, float inputB, float outputA, float outputB) {
		// Same map in floats, e.g. remap(0.5, 0, 1, -1, 1) = 0.
		return outputA + ((outputB - outputA) * (input - inputA)) / (inputB - inputA);
	}

	public static void remapLocalCoordinates(float[] inOutPoints, float x, float y, RectF target) {
		if (inOutPoints == null || inOutPoints.length < 2) {
			throw new IllegalArgumentException("coordinates must be an array of two floats");
		}
		float targetWidth = target.width();
		float targetHeight = target.height();
		// A zero width or height cannot be divided by, so both outputs become -1, the same outside
		// marker the bounded conversions use.
		if (targetWidth == 0 || targetHeight == 0) {
			inOutPoints[1] = inOutPoints[0] = -1;
			return;
		}
		// left: 0, right: 1, top: 0, bottom: 1
		inOutPoints[0] = Math.max(0, Math.min(1, (x - target.left) / targetWidth));
		// Points beyond the target are clamped to its edge: for a target from (100,200) to
		// (300,400), y = 500 gives 300 / 200 = 1.5, which is clamped to 1.
		inOutPoints[1] = Math.max(0, Math.min(1, (y - target.top) / targetHeight));
	}

	public static void remapRemoteCoordinates(float[] inOutPoints, float x, float y, RectF target) {
		if (inOutPoints == null || inOutPoints.length < 2) {
			throw new IllegalArgumentException("coordinates must be an array of two floats");
		}
		// Inverse of remapLocalCoordinates, without clamping: x = 0.25 over that target gives 100
		// + 0.25 × 200 = 150.
		inOutPoints[0] = target.left + x * target.width();
		inOutPoints[1] = target.top + y * target.height();
	}

	public static void remapRemoteCoordinates(float[] inOutPoints, float x, float y, int width, int height) {
		if (inOutPoints == null || inOutPoints.length < 2) {
			throw new IllegalArgumentException("coordinates must be an array of two floats");
		}
		// Scales onto an area of width × height pixels with its origin at 0,0.
		inOutPoints[0] = x * width;
		inOutPoints[1] = y * height;
	}

	public static void addViewSilently(WindowManager windowManager, View view, WindowManager.LayoutParams layoutParams) {
		try {
			// Any exception is discarded, so callers cannot tell whether the view was added.
			windowManager.addView(view, layoutParams);
		} catch (Exception ignore) {
		}
	}

	public static void removeViewSilently(WindowManager windowManager, View view, boolean immediate) {
		try {
			// removeViewImmediate detaches the view synchronously, while removeView is used
			// otherwise; failures from either are ignored.
			if (immediate) {
				windowManager.removeViewImmediate(view);
			} else {
				windowManager.removeView(view);
			}
		} catch (Exception ignore) {
		}
	}
}
