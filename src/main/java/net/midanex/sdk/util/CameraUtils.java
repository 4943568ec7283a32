/*
 * Reads and changes android.hardware.Camera settings for the camera producers. Queries fetch
 * Parameters through getParameters and answer from them; the setters that take Parameters only
 * change that object, while setTorch and setStabilization fetch, change and write back to the
 * camera themselves. openCamera ties the parameter setters together: it opens the source camera,
 * applies size, frame rate, focus, zoom, effect, stabilization and torch to one Parameters object,
 * writes it once, then sets the display orientation. computeCorrection and
 * computeDisplayOrientation share displayDegrees to turn the display rotation into degrees.
 */
package net.midanex.sdk.util;

import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.List;

import app.call2.VideoModule;
import net.midanex.sdk.Call;

/**
 * Helpers over the android.hardware.Camera API used by the camera producers. Every method
 * accepts a null camera or null parameters and then does nothing or answers false.
 */
@SuppressWarnings("deprecation")
public final class CameraUtils {

    /**
     * Private so the helper class is never instantiated.
     */
    private CameraUtils() {
    }

    /**
     * A camera that is released or busy throws on getParameters; null is returned then.
     */
    @Nullable
    public static Camera.Parameters getParameters(@Nullable Camera camera) {
        if (camera == null) {
            return null;
        }
        try {
            return camera.getParameters();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String describe(@Nullable Camera camera) {
        final Camera.Parameters params = getParameters(camera);
        // flatten gives all current camera settings as one string, so this is a printable dump of
        // the parameters.
        return params == null ? "Camera{null}" : "Camera{" + params.flatten() + "}";
    }

    /**
     * The zoom as a fraction of the maximum zoom, from 0 (none) to 1 (full).
     */
    public static float getZoom(@Nullable Camera camera) {
        final Camera.Parameters params = getParameters(camera);
        // A maximum of 0 or less would divide by zero below, so such cameras report no zoom;
        // otherwise zoom step 10 of maximum 40 gives 0.25.
        if (params == null || !params.isZoomSupported() || params.getMaxZoom() <= 0) {
            return 0;
        }
        return (float) params.getZoom() / params.getMaxZoom();
    }

    public static boolean isAutofocusSupported(@Nullable Camera camera) {
        // Autofocus here means continuous video focus only; a camera with just auto or macro focus
        // counts as unsupported.
        return isFocusModeSupported(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    public static boolean isAutofocusEnabled(@Nullable Camera camera) {
        final Camera.Parameters params = getParameters(camera);
        return params != null && Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(params.getFocusMode());
    }

    public static boolean isColorEffectSupported(@Nullable Camera camera, String colorEffect) {
        final Camera.Parameters params = getParameters(camera);
        return params != null && contains(params.getSupportedColorEffects(), colorEffect);
    }

    public static boolean isFocusModeSupported(@Nullable Camera camera, String focusMode) {
        final Camera.Parameters params = getParameters(camera);
        return params != null && contains(params.getSupportedFocusModes(), focusMode);
    }

    public static boolean isFlashSupported(@Nullable Camera.Parameters params) {
        // Flash support means the torch mode specifically, the only flash mode this class turns
        // on.
        return params != null && contains(params.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH);
    }

    public static boolean isFlashEnabled(@Nullable Camera camera) {
        final Camera.Parameters params = getParameters(camera);
        return params != null && Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode());
    }

    public static boolean isStabilizationSupported(@Nullable Camera camera) {
        final Camera.Parameters params = getParameters(camera);
        return params != null && params.isVideoStabilizationSupported();
    }

    public static boolean isStabilizationEnabled(@Nullable Camera camera) {
        final Camera.Parameters params = getParameters(camera);
        // The support check comes first, so getVideoStabilization is never asked of a camera
        // without stabilization.
        return params != null && params.isVideoStabilizationSupported() && params.getVideoStabilization();
    }

    public static boolean isZoomSupported(@Nullable Camera camera) {
        final Camera.Parameters params = getParameters(camera);
        return params != null && params.isZoomSupported();
    }

    /**
     * Enabled uses the continuous video focus; disabled falls back to a fixed, then an infinity
     * focus, when the camera has one.
     */
    public static void setAutofocus(@Nullable Camera.Parameters params, boolean enabled) {
        if (params == null) {
            return;
        }
        // When none of the wanted modes is listed, the focus mode is left as it was.
        final List<String> modes = params.getSupportedFocusModes();
        if (enabled) {
            if (contains(modes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        } else if (contains(modes, Camera.Parameters.FOCUS_MODE_FIXED)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        } else if (contains(modes, Camera.Parameters.FOCUS_MODE_INFINITY)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        }
    }

    public static void setEffect(@Nullable Camera.Parameters params, @Nullable String colorEffect) {
        if (params != null && colorEffect != null && contains(params.getSupportedColorEffects(), colorEffect)) {
            params.setColorEffect(colorEffect);
        }
    }

    /**
     * Picks the supported preview fps range that holds the frame rate and is the narrowest, e.g.
     * 15 fps with the ranges [7-30] and [15-15] gives [15-15].
     */
    public static void setFramerate(@Nullable Camera.Parameters params, int framerate) {
        if (params == null) {
            return;
        }
        final List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges == null) {
            return;
        }
        // Camera fps ranges are in thousandths of a frame per second, so 15 fps becomes 15000
        // before comparing.
        final int fps = framerate * 1000;
        int[] best = null;
        for (int[] range : ranges) {
            final int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            final int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            // The strict less-than keeps the first of equally narrow ranges; if no range holds the
            // rate, the preview range is left unchanged.
            if (min <= fps && fps <= max && (best == null
                    || max - min < best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])) {
                best = range;
            }
        }
        if (best != null) {
            params.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
    }

    /**
     * The zoom is a fraction from 0 to 1 of the camera's maximum zoom.
     */
    public static void setZoom(@Nullable Camera.Parameters params, float zoom) {
        if (params != null && params.isZoomSupported()) {
            // Out-of-range input is clamped, e.g. zoom 0.5 with maximum 30 gives step 15, and 1.5
            // gives step 30.
            final float value = Math.max(0, Math.min(1, zoom));
            params.setZoom(Math.round(value * params.getMaxZoom()));
        }
    }

    public static void setTorch(@Nullable Camera camera, boolean enabled) {
        final Camera.Parameters params = getParameters(camera);
        // Without torch support the camera is not written to at all.
        if (params == null || !isFlashSupported(params)) {
            return;
        }
        params.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        // Writing parameters can throw on a camera that is busy or released; the failure is only
        // printed, so callers carry on.
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static void setStabilization(@Nullable Camera camera, boolean enabled) {
        final Camera.Parameters params = getParameters(camera);
        if (params == null || !params.isVideoStabilizationSupported()) {
            return;
        }
        params.setVideoStabilization(enabled);
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the camera of the options' source and applies the options: preview size nearest to
     * the video profile, frame rate, focus, zoom, effect, stabilization and torch. The preview is
     * turned to match the display. Returns null when the options name no camera.
     */
    @Nullable
    public static Camera openCamera(Call.CallOptions options, Display display) {
        final VideoModule.CameraSource source = options.getCameraSource();
        if (source == null) {
            return null;
        }
        // Camera.open throws when the camera cannot be opened, so a null return here only ever
        // means the options name no source.
        final Camera camera = Camera.open(source.cameraId);
        try {
        // From here on any runtime failure releases the camera before rethrowing, so a
        // half-configured camera is never left open.
        final Camera.Parameters params = camera.getParameters();
        final VideoModule.VideoProfile profile = options.getVideoProfile();
        final Camera.Size size = findPreviewSize(params.getSupportedPreviewSizes(), profile.width, profile.height);
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
        }
        setFramerate(params, options.getFramerate());
        setAutofocus(params, options.isAutofocus());
        setZoom(params, options.getZoom());
        // The effect and stabilization come from the options bundle; a missing effect key gives
        // null, which setEffect ignores, and a missing stabilization key means off.
        setEffect(params, options.bundle.getString("camera.effect"));
        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(options.bundle.getBoolean("camera.stabilization", false));
        }
        if (options.isFlashOn() && isFlashSupported(params)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        // All settings reach the camera in one write; the display orientation is set only after it
        // succeeds.
        camera.setParameters(params);
        camera.setDisplayOrientation(computeDisplayOrientation(source, display));
        } catch (RuntimeException e) {
            camera.release();
            throw e;
        }
        return camera;
    }

    /**
     * The heap buffer holds one NV21 frame: 12 bits a pixel, e.g. 640x480 gives 460800 bytes.
     */
    public static ByteBuffer allocateBuffer(int width, int height) {
        return ByteBuffer.allocate(width * height * 3 / 2);
    }

    /**
     * The rotation, in degrees, that makes the camera frames upright for the current display
     * rotation, e.g. a back camera mounted at 90 on a display turned by 90 gives 0.
     */
    public static int computeCorrection(VideoModule.CameraSource source, Display display) {
        final int degrees = displayDegrees(display);
        if (source.isFront()) {
            // Example: a front camera at 270 on a display turned by 90 gives (270 + 90) % 360 = 0.
            return (source.orientation + degrees) % 360;
        }
        // Adding 360 before the modulo keeps the result non-negative, e.g. a back camera at 90 on
        // a display at 270 gives (90 - 270 + 360) % 360 = 180.
        return (source.orientation - degrees + 360) % 360;
    }

    /**
     * Rotation for the on-screen preview as setDisplayOrientation takes it; for a back camera it
     * equals computeCorrection, e.g. a front camera at 270 on an unturned display gives 90 here
     * against 270 there.
     */
    private static int computeDisplayOrientation(VideoModule.CameraSource source, Display display) {
        final int degrees = displayDegrees(display);
        if (source.isFront()) {
            // The front preview is mirrored, so the turn goes the other way.
            return (360 - (source.orientation + degrees) % 360) % 360;
        }
        return (source.orientation - degrees + 360) % 360;
    }

    private static int displayDegrees(Display display) {
        // Unknown rotation values fall to 0, the display's natural orientation.
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    /**
     * The exact size when supported, otherwise the one nearest in area.
     */
    @Nullable
    private static Camera.Size findPreviewSize(@Nullable List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // An exact match returns at once; otherwise, for a 1280x720 profile (921600 pixels),
            // 1280x960 (difference 307200) beats 960x540 (difference 403200), and equal
            // differences keep the earlier size.
            if (size.width == width && size.height == height) {
                return size;
            }
            // Areas are multiplied as long so large sizes cannot overflow the product.
            final long diff = Math.abs((long) size.width * size.height - (long) width * height);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }

    private static boolean contains(@Nullable List<String> values, @Nullable String value) {
        // Null-tolerant because the camera reports a missing feature list as null, which then
        // simply answers false.
        return values != null && value != null && values.contains(value);
    }
}
