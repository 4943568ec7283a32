/*
 * Immutable value that pairs AnnotationParameters with two flags, transmittable and displayed. The
 * constructor throws through Kotlin's parameter check when parameters is null, so the field is
 * never null once built. Equality compares both flags and then the parameters field by field.
 * toString prints all three in data-class form.
 */
package app.annotation3;

import e.b.a.util.StringUtils;
import kotlin.jvm.internal.Intrinsics;

public final class AnnotationCommand {

    public final boolean transmittable;
    public final boolean displayed;
    public final AnnotationParameters parameters;

    public AnnotationCommand(boolean transmittable, boolean displayed, AnnotationParameters parameters) {
        Intrinsics.checkNotNullParameter(parameters, "parameters");
        this.transmittable = transmittable;
        this.displayed = displayed;
        this.parameters = parameters;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnnotationCommand)) return false;
        final AnnotationCommand other = (AnnotationCommand) o;
        return this.transmittable == other.transmittable
            && this.displayed == other.displayed
            && Intrinsics.areEqual(this.parameters, other.parameters);
    }

    /**
     * Folds with the usual multiplier of 31, a true flag counting as 1: transmittable=true and
     * displayed=false give 31*(31*1+0) + parameters hash = 961 + parameters hash. The null guard
     * never fires, because the constructor rejects null.
     */
    @Override public int hashCode() {
        int result = 0;
        result = 31 * result + (transmittable ? 1 : 0);
        result = 31 * result + (displayed ? 1 : 0);
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return StringUtils.newBuilder("AnnotationCommand(transmittable=")
            .append(transmittable)
            .append(", displayed=")
            .append(displayed)
            .append(", parameters=")
            .append(parameters)
            .append(")")
            .toString();
    }
}
