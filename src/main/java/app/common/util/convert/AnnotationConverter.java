/*
 * Maps stored annotation values onto a particular view. x and y scale with the view's width and
 * height, sizes scale with a base unit taken from the shorter side, and colours turn from hex text
 * into ARGB ints. toStrokeColor picks black or white to contrast with a colour.
 */
package app.common.util.convert;

import android.graphics.Color;
import android.view.View;

import app.annotation3.AnnotationPosition;
import app.annotation3.Color2;

/**
 * Converts annotation values into view units. Positions are fractions of the container size, and
 * sizes are in reference units that follow the container, so an annotation keeps its place and
 * proportions on every screen that shows the same video.
 */
public final class AnnotationConverter {

    /**
     * Number of reference units across the shorter side of the container.
     */
    public static final float REFERENCE_SIZE = 360f;

    private AnnotationConverter() {
    }

    public static float toViewX(AnnotationPosition position, View view) {
        // Example: x 0.5 in a view 1080 pixels wide gives 540.
        return (float) (position.x * view.getWidth());
    }

    public static float toViewY(AnnotationPosition position, View view) {
        return (float) (position.y * view.getHeight());
    }

    /**
     * Pixels of one reference unit in this container.
     */
    public static float getBaseSize(View view) {
        // Example: a 1080 by 1920 view gives 1080 / 360 = 3 pixels per unit, so toViewSize(4)
        // returns 12.
        return Math.min(view.getWidth(), view.getHeight()) / REFERENCE_SIZE;
    }

    /**
     * A size in reference units, in whole pixels of this container.
     */
    public static int toViewSize(int size, View view) {
        return Math.round(size * getBaseSize(view));
    }

    /**
     * The colour value holds six hex digits (rrggbb) without '#'.
     */
    public static int toArgb(Color2 color) {
        // Color.parseColor throws IllegalArgumentException when the value is not valid hex.
        return Color.parseColor("#" + color.value);
    }

    /**
     * Black on light colours and white on dark ones, for outlines and for text drawn over the
     * colour.
     */
    public static Color2 toStrokeColor(Color2 color) {
        int argb = toArgb(color);
        // Example: "FFFF00" gives about 225.9, above 186, so black; "0000FF" gives about 29.1, so
        // white.
        double luminance = 0.299 * Color.red(argb) + 0.587 * Color.green(argb) + 0.114 * Color.blue(argb);
        return new Color2(luminance > 186 ? "000000" : "FFFFFF");
    }
}
