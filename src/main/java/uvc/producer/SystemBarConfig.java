/*
 * Keeps the latest system window insets in one reused Rect that every update call overwrites;
 * before the first update, all four edges read zero.
 */
package uvc.producer;

import android.graphics.Rect;
import android.view.WindowInsets;

/**
 * Space the system bars take on each edge of the window while they are shown, in pixels.
 */
public class SystemBarConfig {
    /**
     * The same Rect instance lasts as long as the config, so code holding it sees later updates.
     */
    public final Rect insets = new Rect();

    public void update(WindowInsets windowInsets) {
        insets.set(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
    }
}
