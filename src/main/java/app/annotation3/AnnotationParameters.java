/*
 * Immutable bundle of what one annotation command carries: the sender, whether it is local, the
 * target annotation, a delete flag, and an optional resource, two positions, scale, rotation,
 * colour and text. Only senderId and annotationId are required, and every other object field may
 * be null. The masked constructor picks defaults and then delegates to the full one, so its null
 * checks still run. Equality, hashing and toString cover all eleven fields in declaration order.
 */
package app.annotation3;

import e.b.a.util.StringUtils;
import kotlin.jvm.internal.Intrinsics;

public final class AnnotationParameters {

    public final SenderId senderId;
    public final boolean isLocal;
    public final AnnotationId annotationId;
    public final boolean delete;
    /**
     * From this field on, object fields are optional and stay null when absent.
     */
    public final ResourceId resourceId;
    public final AnnotationPosition position;
    public final AnnotationPosition line;
    public final AnnotationScale scale;
    public final AnnotationRotation rotation;
    public final Color2 color;
    public final TextParameters text;

    public AnnotationParameters(SenderId senderId, boolean isLocal, AnnotationId annotationId, boolean delete, ResourceId resourceId, AnnotationPosition position, AnnotationPosition line, AnnotationScale scale, AnnotationRotation rotation, Color2 color, TextParameters text) {
        Intrinsics.checkNotNullParameter(senderId, "senderId");
        Intrinsics.checkNotNullParameter(annotationId, "annotationId");
        this.senderId = senderId;
        this.isLocal = isLocal;
        this.annotationId = annotationId;
        this.delete = delete;
        this.resourceId = resourceId;
        this.position = position;
        this.line = line;
        this.scale = scale;
        this.rotation = rotation;
        this.color = color;
        this.text = text;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public AnnotationParameters(SenderId senderId, boolean isLocal, AnnotationId annotationId, boolean delete, ResourceId resourceId, AnnotationPosition position, AnnotationPosition line, AnnotationScale scale, AnnotationRotation rotation, Color2 color, TextParameters text, int mask) {
        // Bits 1 and 4 are never tested, so senderId and annotationId always pass through
        // unchanged. Bit 2 resets isLocal and bit 8 resets delete to false. Bits 16 through 1024
        // null resourceId, position, line, scale, rotation, colour and text, in that order. For
        // example, mask 2 + 32 + 512 = 546 yields isLocal false with no position and no colour,
        // and keeps the rest as passed.
        this(
                senderId,
                ((mask & 2) != 0) ? false : isLocal,
                annotationId,
                ((mask & 8) != 0) ? false : delete,
                ((mask & 16) != 0) ? null : resourceId,
                ((mask & 32) != 0) ? null : position,
                ((mask & 64) != 0) ? null : line,
                ((mask & 128) != 0) ? null : scale,
                ((mask & 256) != 0) ? null : rotation,
                ((mask & 512) != 0) ? null : color,
                ((mask & 1024) != 0) ? null : text
        );
    }

    /**
     * Nullable fields go through Intrinsics.areEqual, which counts two nulls as equal and
     * otherwise calls equals; the booleans are compared directly.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnnotationParameters)) return false;
        final AnnotationParameters other = (AnnotationParameters) o;
        return Intrinsics.areEqual(this.senderId, other.senderId)
            && this.isLocal == other.isLocal
            && Intrinsics.areEqual(this.annotationId, other.annotationId)
            && this.delete == other.delete
            && Intrinsics.areEqual(this.resourceId, other.resourceId)
            && Intrinsics.areEqual(this.position, other.position)
            && Intrinsics.areEqual(this.line, other.line)
            && Intrinsics.areEqual(this.scale, other.scale)
            && Intrinsics.areEqual(this.rotation, other.rotation)
            && Intrinsics.areEqual(this.color, other.color)
            && Intrinsics.areEqual(this.text, other.text);
    }

    @Override public int hashCode() {
        int result = 0;
        result = 31 * result + (senderId != null ? senderId.hashCode() : 0);
        result = 31 * result + (isLocal ? 1 : 0);
        result = 31 * result + (annotationId != null ? annotationId.hashCode() : 0);
        result = 31 * result + (delete ? 1 : 0);
        // Uses the int directly, which is exactly what ResourceId.hashCode returns, so the result
        // matches calling it. The scale and rotation lines below do the same with percentage and
        // value.
        result = 31 * result + (resourceId != null ? resourceId.value : 0);
        result = 31 * result + (position != null ? position.hashCode() : 0);
        result = 31 * result + (line != null ? line.hashCode() : 0);
        result = 31 * result + (scale != null ? scale.percentage : 0);
        result = 31 * result + (rotation != null ? rotation.value : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return StringUtils.newBuilder("AnnotationParameters(senderId=")
            .append(senderId)
            .append(", isLocal=")
            .append(isLocal)
            .append(", annotationId=")
            .append(annotationId)
            .append(", delete=")
            .append(delete)
            .append(", resourceId=")
            .append(resourceId)
            .append(", position=")
            .append(position)
            .append(", line=")
            .append(line)
            .append(", scale=")
            .append(scale)
            .append(", rotation=")
            .append(rotation)
            .append(", color=")
            .append(color)
            .append(", text=")
            .append(text)
            .append(")")
            .toString();
    }
}
