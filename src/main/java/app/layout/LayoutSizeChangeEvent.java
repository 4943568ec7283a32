/*
 * Immutable record of a view's new and previous bounds, ordered left, top, right, bottom, followed
 * by the old four. Equality compares all eight ints, and hashing folds them with a multiplier of
 * 31, so equal events hash alike.
 */
package app.layout;

import e.b.a.util.StringUtils;

public final class LayoutSizeChangeEvent {

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final int oldLeft;
    public final int oldTop;
    public final int oldRight;
    public final int oldBottom;

    public LayoutSizeChangeEvent(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.oldLeft = oldLeft;
        this.oldTop = oldTop;
        this.oldRight = oldRight;
        this.oldBottom = oldBottom;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof LayoutSizeChangeEvent) {
                LayoutSizeChangeEvent other = (LayoutSizeChangeEvent) o;
                if (left == other.left && top == other.top && right == other.right && bottom == other.bottom
                        && oldLeft == other.oldLeft && oldTop == other.oldTop && oldRight == other.oldRight
                        && oldBottom == other.oldBottom) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The arithmetic wraps on overflow. Example: with every field zero except oldRight 2 and
        // oldBottom 1, the hash is 2 * 31 + 1 = 63.
        return ((((((left * 31 + top) * 31 + right) * 31 + bottom) * 31 + oldLeft) * 31 + oldTop) * 31 + oldRight) * 31 + oldBottom;
    }

    @Override
    public String toString() {
        // The text is labelled ViewLayoutSizeChangeEvent rather than with the class name, and it
        // lists the eight fields in declaration order.
        return StringUtils.appendIntString(StringUtils.newBuilder("ViewLayoutSizeChangeEvent(left=").append(left).append(", top=").append(top)
                .append(", right=").append(right).append(", bottom=").append(bottom).append(", oldLeft=").append(oldLeft)
                .append(", oldTop=").append(oldTop).append(", oldRight=").append(oldRight).append(", oldBottom="), oldBottom, ")");
    }
}
