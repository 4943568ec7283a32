/*
 * Declares three scaling modes, FIT, CROP and FILL, with no behaviour of their own.
 */
package app.util;

public enum ScaleType {

    FIT,

    CROP,

    FILL

}
