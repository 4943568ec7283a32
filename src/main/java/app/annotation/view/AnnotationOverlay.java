/*
 * Abstract base for an overlay held in a ViewGroup, with four lifecycle hooks left to subclasses
 * and a helper for resource sizes.
 */
package app.annotation.view;

import android.view.ViewGroup;

public abstract class AnnotationOverlay {

    public final ViewGroup view;
    public boolean enabled;

    public AnnotationOverlay(ViewGroup view) {
        this.view = view;
    }

    public abstract void remove();
    public abstract void bringToFront();
    public abstract void update();
    public abstract void refresh();

    /**
     * The pixel size comes back as an int and is widened to float.
     */
    public final float getDimension(int id) {
        return view.getContext().getResources().getDimensionPixelSize(id);
    }
}
