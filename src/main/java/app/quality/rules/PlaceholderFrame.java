package app.quality.rules;

import android.graphics.Bitmap;

import net.midanex.sdk.Frame;

public final class PlaceholderFrame {
    // 1x1 frame used as a stand-in when no real frame is available
    public static final Frame EMPTY_FRAME = new Frame(0, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
}
