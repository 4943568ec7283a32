/*
 * Pairs a participant id with an opaque ARGB_8888 bitmap that can be reallocated at a new size.
 * create builds both, resizeBitmap swaps the bitmap, and pid mirrors id as a primitive.
 */
package net.midanex.sdk;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import e.b.a.util.StringUtils;

@Keep
public class Frame {

    @Keep
    public static final int MAIN_SPEAKER_PID = -1;

    public final Integer id;
    public final int pid;
    @Keep
    public Bitmap bitmap;

    public Frame(Integer id, Bitmap bitmap) {
        this.id = id;
        // Unboxes id, so id must not be null.
        this.pid = id;
        this.bitmap = bitmap;
    }

    public static Frame create(Integer id, int width, int height) {
        return new Frame(
                id,
                createBitmap(width, height));
    }

    private static Bitmap createBitmap(int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888);
        // Marks the bitmap as having no alpha, so every pixel is treated as opaque.
        bitmap.setHasAlpha(false);
        return bitmap;
    }

    public void resizeBitmap(int width, int height) {
        // The old bitmap is recycled before it is replaced, so no other holder of that Bitmap may
        // draw it afterwards.
        bitmap.recycle();
        bitmap = createBitmap(width, height);
    }

    @Override
    public String toString() {
        return StringUtils.newBuilder("Frame{")
                .append("id=").append(id)
                .append(", pid=").append(pid)
                .append(", bitmap=").append(bitmap.getWidth()).append("x").append(bitmap.getHeight())
                .append('}')
                .toString();
    }
}
