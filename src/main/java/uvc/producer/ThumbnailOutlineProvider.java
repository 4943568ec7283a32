/*
 * Gives a view an outline that spans its current width and height, with corners rounded by the
 * thumbnail corner radius dimension.
 */
package uvc.producer;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import io.xoi.visionlive.R;

/**
 * Rounded outline of the video thumbnails.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ThumbnailOutlineProvider extends ViewOutlineProvider {

    @Override
    public void getOutline(View view, Outline outline) {
        // The radius is read from resources on every call, and the size is taken when the outline
        // is requested, so both follow the view's current state.
        float radius = view.getResources().getDimension(R.dimen.universal_thumbnail_corner_radius);
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
