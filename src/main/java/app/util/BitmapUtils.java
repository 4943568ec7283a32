/*
 * Works out where a video frame sits in a view and what size a view should measure to, draws
 * frames only when their bitmap can still be used, and turns the engine's integer codes into names
 * for log lines. applyScaleType fills a RectF that the caller owns and passes to the draw step.
 * fitSize and the measure methods all go through fit, which writes into a MeasuredSize that the
 * caller can reuse. jpegRotation reads EXIF straight from the JPEG bytes. A code without a name is
 * printed in hex by unknown.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import app.call2.VideoModule;

/**
 * Scaling, drawing and measuring helpers of the video views, and the names of the engine's
 * native codes for log lines.
 */
public final class BitmapUtils {

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private BitmapUtils() {
    }

    /**
     * Places a source of the given size in the view following the scale type: FIT shows it whole
     * and centred, CROP fills the view and centres the overflow, FILL stretches it to the view.
     * Fills dst and returns the scale applied to the source (the smaller one for FILL).
     */
    public static float applyScaleType(ScaleType scaleType, RectF dst, float srcWidth, float srcHeight, float viewWidth, float viewHeight) {
        // A zero or negative source size would make the divisions below meaningless, so dst is
        // emptied and a scale of 0 tells the caller there is nothing to draw.
        if (srcWidth <= 0 || srcHeight <= 0) {
            dst.set(0, 0, 0, 0);
            return 0;
        }
        // Example: a 640x480 source in a 1080x1920 view gives scaleX 1.6875 and scaleY 4.0; the
        // cases below use this example.
        final float scaleX = viewWidth / srcWidth;
        final float scaleY = viewHeight / srcHeight;
        final float scale;
        switch (scaleType) {
            case FILL:
                // FILL drops the aspect ratio, so dst is the whole view; the two axes stretch by
                // different amounts, and the returned value is only the smaller of them.
                dst.set(0, 0, viewWidth, viewHeight);
                return Math.min(scaleX, scaleY);
            case CROP:
                // CROP takes the larger scale so that both sides cover the view; in the example
                // 4.0 gives 2560x1920, and left is (1080 - 2560) / 2 = -740.
                scale = Math.max(scaleX, scaleY);
                break;
            case FIT:
            default:
                // FIT, and any other type, takes the smaller scale so the whole source shows; in
                // the example 1.6875 gives 1080x810, and top is (1920 - 810) / 2 = 555.
                scale = Math.min(scaleX, scaleY);
                break;
        }
        final float width = srcWidth * scale;
        final float height = srcHeight * scale;
        // The offsets centre the scaled source, and under CROP they are negative, so the overflow
        // is cut off equally on both sides.
        final float left = (viewWidth - width) / 2;
        final float top = (viewHeight - height) / 2;
        dst.set(left, top, left + width, top + height);
        return scale;
    }

    /**
     * Draws the bitmap unless it is missing or recycled; returns whether it was drawn.
     */
    public static boolean drawBitmap(Canvas canvas, Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        // Canvas throws when asked to draw a recycled bitmap, so the check comes immediately
        // before the draw, and false lets the caller skip the frame.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        canvas.drawBitmap(bitmap, src, dst, paint);
        return true;
    }

    /**
     * Size of a width x height content fitted, keeping its ratio, in the sizes of the specs.
     */
    public static MeasuredSize fitSize(int widthSpec, int heightSpec, int width, int height) {
        // A new object on every call, whereas the measure methods fill one the caller passes in.
        final MeasuredSize size = new MeasuredSize();
        fit(size, width, height, widthSpec, heightSpec);
        return size;
    }

    /**
     * Keeps the ratio of previewSize, with x as the width and y as the height; previewSize must
     * not be null.
     */
    public static void measureWithPreview(MeasuredSize out, Point previewSize, int widthSpec, int heightSpec) {
        fit(out, previewSize.x, previewSize.y, widthSpec, heightSpec);
    }

    /**
     * Takes the sizes of the specs as they are.
     */
    public static void measureDefault(MeasuredSize out, int widthSpec, int heightSpec) {
        out.width = View.MeasureSpec.getSize(widthSpec);
        out.height = View.MeasureSpec.getSize(heightSpec);
    }

    /**
     * Fits the ratio of the video profile, turned upright in portrait.
     */
    public static void measureWithProfile(MeasuredSize out, VideoModule.VideoProfile profile, boolean portrait, int widthSpec, int heightSpec) {
        // Portrait puts the shorter side across: a 1280x720 profile gives 720x1280 in portrait and
        // 1280x720 in landscape, whatever order the profile stores its sides in.
        final int width = portrait ? Math.min(profile.width, profile.height) : Math.max(profile.width, profile.height);
        final int height = portrait ? Math.max(profile.width, profile.height) : Math.min(profile.width, profile.height);
        fit(out, width, height, widthSpec, heightSpec);
    }

    /**
     * Scales the content uniformly to the largest size that fits the spec sizes and writes the
     * result into out; only the sizes of the specs count here, not their modes.
     */
    private static void fit(MeasuredSize out, int contentWidth, int contentHeight, int widthSpec, int heightSpec) {
        final int maxWidth = View.MeasureSpec.getSize(widthSpec);
        final int maxHeight = View.MeasureSpec.getSize(heightSpec);
        // When the content size is unknown, the spec sizes are used as they are, the same as
        // measureDefault.
        if (contentWidth <= 0 || contentHeight <= 0) {
            out.width = maxWidth;
            out.height = maxHeight;
            return;
        }
        // With no bound on either side, the content keeps its own size, unscaled.
        if (maxWidth <= 0 && maxHeight <= 0) {
            out.width = contentWidth;
            out.height = contentHeight;
            return;
        }
        final float scale;
        // When only one bound is known, that bound alone sets the scale: content 1280x720 with
        // maxWidth 0 and maxHeight 600 gives a scale of 0.8333, so 1067x600.
        if (maxWidth <= 0) {
            scale = (float) maxHeight / contentHeight;
        } else if (maxHeight <= 0) {
            scale = (float) maxWidth / contentWidth;
        } else {
            // The smaller ratio makes both sides fit: 1280x720 into 1000x1000 gives min(0.78125,
            // 1.389), so 1000x563, because 562.5 rounds up.
            scale = Math.min((float) maxWidth / contentWidth, (float) maxHeight / contentHeight);
        }
        out.width = Math.round(contentWidth * scale);
        out.height = Math.round(contentHeight * scale);
    }

    /**
     * Rotation in degrees (0, 90, 180 or 270) that the EXIF orientation of a JPEG asks for.
     */
    public static int jpegRotation(byte[] jpeg) {
        // A null array gives no rotation instead of throwing.
        if (jpeg == null) return 0;
        try {
            final ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            // A JPEG without an orientation tag reads as ORIENTATION_NORMAL and so returns 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                // Each mirrored orientation returns the same angle as its plain rotation; the
                // mirroring is not reported.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // EXIF that cannot be read counts as upright.
            return 0;
        }
    }

    /**
     * An unlisted value comes back in hex, so log lines still show codes that have no name here.
     */
    public static String authTypeName(int type) {
        switch (type) {
            case 5: return "TABLET";
            case 6: return "PHONE";
            default: return unknown(type);
        }
    }

    public static String callCommandName(int command) {
        switch (command) {
            case 24832: return "CALL_CREATED";
            case 28928: return "CALL_STATUS";
            case 29187: return "CALL_DATA";
            case 29440: return "CALL_SIP_ID";
            case 29952: return "CALL_MODE";
            case 37392: return "VIDEO_QUALITY";
            case 37424: return "VIDEO_ENABLED";
            case 37440: return "VIDEO_DISABLED";
            case 37635: return "MEDIA_ENABLED";
            case 37636: return "MEDIA_DISABLED";
            default: return unknown(command);
        }
    }

    public static String eventCommandName(int command) {
        switch (command) {
            case 4352: return "CONNECTION";
            case 4608: return "AUTHENTICATION";
            default: return unknown(command);
        }
    }

    public static String shareIdName(int shareId) {
        switch (shareId) {
            case 37377: return "LOCAL";
            case 37378: return "REMOTE";
            case 37379: return "LOCAL_AND_REMOTE";
            default: return unknown(shareId);
        }
    }

    public static String meetingPointCommandName(int command) {
        switch (command) {
            case 12288: return "STATUS";
            case 12304: return "CONTROL";
            default: return unknown(command);
        }
    }

    public static String meetingPointStatusName(int param) {
        switch (param) {
            case 1: return "CREATED";
            case 2: return "UPDATED";
            case 3: return "URL";
            case 4: return "DELETED";
            case 5: return "DETAILS";
            default: return unknown(param);
        }
    }

    public static String meetingPointControlName(int param) {
        switch (param) {
            case 1: return "HOSTED";
            case 2: return "ACCEPT";
            case 3: return "DENY";
            case 4: return "CANCEL";
            case 5: return "STOP";
            case 6: return "JOIN";
            case 7: return "INVITE";
            case 8: return "LOCKED";
            case 9: return "AUTO_ACCEPT";
            case 10: return "DEFAULT";
            default: return unknown(param);
        }
    }

    /**
     * Some names cover two meanings, and codes 8, 9 and 10 all give LOCK, so the name alone cannot
     * tell those three apart.
     */
    public static String meetingPointActionName(int action) {
        switch (action) {
            case 1: return "CREATE_OR_HOST";
            case 2: return "UPDATE_OR_ACCEPT";
            case 3: return "DENY";
            case 4: return "DELETE_OR_CANCEL";
            case 5: return "DETAILS_OR_STOP";
            case 6: return "JOIN";
            case 7: return "INVITE";
            case 8:
            case 9:
            case 10: return "LOCK";
            default: return unknown(action);
        }
    }

    /**
     * Example: 255 gives "0xff"; a negative code prints as its 32-bit two's complement, so -1
     * gives "0xffffffff".
     */
    private static String unknown(int code) {
        return "0x" + Integer.toHexString(code);
    }
}
