/*
 * Holds the result of one measure pass as two mutable ints, with no check on their values.
 */
package app.util;

/**
 * Width and height filled by the measure helpers of BitmapUtils, reused across measure passes.
 */
public final class MeasuredSize {

    public int width;

    public int height;

    public MeasuredSize() {
    }
}
