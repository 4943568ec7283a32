package app.call.sharing;

import android.graphics.Bitmap;

import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.media.Metadata;

/**
 * Holds a captured picture with its metadata and thumbnail for the save callback.
 */
public class CapturedPicture implements CallActivity.HighResSaveTask.SaveCallback {
    public final UhdShareCallback source;
    public final Metadata metadata;
    public final Bitmap bitmap;
    public final Bitmap thumbnail;

    public CapturedPicture(UhdShareCallback source, Metadata metadata, Bitmap bitmap, Bitmap thumbnail) {
        this.source = source;
        this.metadata = metadata;
        this.bitmap = bitmap;
        this.thumbnail = thumbnail;
    }
}
