/*
 * Reads the digits at the start of an annotation field and writes annotation positions as whole
 * thousandths joined by '_'.
 */
package app.util;

import app.annotation3.AnnotationPosition;

/**
 * Helpers of the in-band annotation codec: positions travel as thousandths of the view size.
 */
public final class CodecUtils {

    private CodecUtils() {
    }

    /**
     * Returns the leading run of decimal digits of s, or "" when s does not start with one.
     */
    public static String takeNumber(String s) {
        // s must not be null; an empty s, or one that starts with another character, gives "", and
        // "120_45" gives "120".
        int end = 0;
        while (end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9') {
            end++;
        }
        return s.substring(0, end);
    }

    /**
     * Writes x and y in thousandths separated by '_', the form PositionParser reads back, e.g.
     * (1.0, 0.0) gives "1000_0".
     */
    public static String formatPosition(AnnotationPosition position) {
        // Precision below one thousandth is lost, so x = 0.4567 is written as 457.
        return Math.round(position.x * 1000) + "_" + Math.round(position.y * 1000);
    }
}
