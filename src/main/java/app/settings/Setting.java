/*
 * Holds one parsed setting as a value with final fields and field-wise equality, hash and text
 * form. A setting is a list of SVG pieces, a fractional hot point, an integer width and height,
 * and an optional period. Svg wraps a single SVG string in the same way.
 */
package app.settings;

import java.util.List;
import java.util.Objects;

public final class Setting {
    public final List<Svg> svgs;
    public final float hotPointX;
    public final float hotPointY;
    public final int width;
    public final int height;
    public final Long period;

    public Setting(List<Svg> svgs, float hotPointX, float hotPointY, int width, int height, Long period) {
        this.svgs = svgs;
        this.hotPointX = hotPointX;
        this.hotPointY = hotPointY;
        this.width = width;
        this.height = height;
        this.period = period;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Setting) {
                Setting other = (Setting) o;
                // Float.compare treats NaN as equal to NaN and 0.0F as different from -0.0F. This
                // matches the floatToIntBits values used in hashCode, so equal objects hash
                // equally.
                if (Objects.equals(svgs, other.svgs) && Float.compare(hotPointX, other.hotPointX) == 0
                        && Float.compare(hotPointY, other.hotPointY) == 0 && width == other.width
                        && height == other.height && Objects.equals(period, other.period)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash builds up field by field with multiplier 31, and a null svgs or period counts
        // as 0; e.g. an empty svgs list (hash 1) gives 31 before the hot point bits are added.
        int result = (svgs != null ? svgs.hashCode() : 0) * 31;
        result = (Float.floatToIntBits(hotPointX) + result) * 31;
        result = (((Float.floatToIntBits(hotPointY) + result) * 31 + width) * 31 + height) * 31;
        return result + (period != null ? period.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Setting(svgs=" + svgs + ", hotPointX=" + hotPointX + ", hotPointY=" + hotPointY + ", width="
                + width + ", height=" + height + ", period=" + period + ")";
    }

    public static final class Svg {
        public final String content;

        public Svg(String content) {
            this.content = content;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof Svg) {
                    Svg other = (Svg) o;
                    // Two Svg values are equal exactly when their content strings are equal, so
                    // svgs lists compare element by element on content.
                    if (Objects.equals(content, other.content)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return content != null ? content.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "SVG(content=" + content + ")";
        }
    }
}
