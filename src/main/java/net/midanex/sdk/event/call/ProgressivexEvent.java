/*
 * Plain holder of a Bitmap and an int progress value, with no base class, no range check on
 * progress and no toString.
 */
package net.midanex.sdk.event.call;

import android.graphics.Bitmap;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class ProgressivexEvent {

    public final Bitmap bitmap;
    public final int progress;

    public ProgressivexEvent(final Bitmap bitmap, final int progress) {
        this.bitmap = bitmap;
        this.progress = progress;
    }

}
