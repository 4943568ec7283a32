/*
 * Immutable pair of double coordinates, compared, hashed and printed by value.
 */
package app.annotation3;

import e.b.a.util.StringUtils;

public final class AnnotationPosition {

    public final double x;
    public final double y;

    public AnnotationPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Double.compare works on bit patterns, so NaN equals NaN while 0.0 and -0.0 differ, which
     * keeps equals consistent with the doubleToLongBits hash.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnnotationPosition)) return false;
        final AnnotationPosition other = (AnnotationPosition) o;
        return Double.compare(this.x, other.x) == 0
            && Double.compare(this.y, other.y) == 0;
    }

    /**
     * Folds each double's 64-bit pattern into 32 bits by XORing its halves, as Double.hashCode
     * does, then combines x and y with the multiplier 31.
     */
    @Override public int hashCode() {
        int result = 0;
        final long aLong;
        aLong = Double.doubleToLongBits(x);
        result = 31 * result + (int) (aLong ^ (aLong >>> 32));
        final long bLong;
        bLong = Double.doubleToLongBits(y);
        result = 31 * result + (int) (bLong ^ (bLong >>> 32));
        return result;
    }

    @Override public String toString() {
        return StringUtils.newBuilder("AnnotationPosition(x=")
            .append(x)
            .append(", y=")
            .append(y)
            .append(")")
            .toString();
    }
}
