/*
 * Declares a contract for a controller that accepts a write mode, a tool request and a draw kind,
 * and publishes its state as an RxJava Observable of ModeState values. Each ModeState pairs a
 * WriteMode with one InteractionMode. InteractionMode is a closed hierarchy of immutable value
 * classes: standalone variants hold only a color, while driven variants may also hold a resource
 * id and a scale. Every variant defines equals, hashCode and toString from its fields, so two
 * separately built but identical states compare equal.
 */
package app.draw.mode;

import app.annotation.AnnotationView.AnnotationRequest;
import app.annotation3.AnnotationScale;
import app.annotation3.Color2;
import app.annotation3.ResourceId;

import io.reactivex.rxjava3.core.Observable;
import kotlin.jvm.internal.Intrinsics;

public interface DrawModeController {
    void setWriteMode(WriteMode driven);

    void setTool(AnnotationRequest request);

    void setDrawKind(DrawKind drawKind);

    /**
     * Each emitted ModeState carries both the write mode and the interaction mode, so a subscriber
     * reads the whole state from a single item.
     */
    Observable<ModeState> getState();

    enum ToolType {
        None,
        Pointer,
        Draw,
        Drop;
    }

    enum DrawKind {
        Pointer,
        DrawDrop;
    }

    /**
     * The private constructor is reachable only from classes nested here, so the hierarchy is
     * closed to the five variants below.
     */
    abstract class InteractionMode {
        private InteractionMode() {
        }

        /**
         * None of the constructors in this hierarchy checks for null, so a color (or resource id
         * or scale) may be null; equals and hashCode below handle that case.
         */
        public static final class StandalonePointerMode extends InteractionMode {
            public final Color2 color;

            public StandalonePointerMode(Color2 color) {
                this.color = color;
            }

            /**
             * Intrinsics.areEqual is a null-safe equals, so two instances whose colors are both
             * null are equal, while a null color never equals a non-null one.
             */
            public boolean equals(Object o) {
                if (this != o) {
                    if (o instanceof StandalonePointerMode) {
                        StandalonePointerMode other = (StandalonePointerMode) o;
                        if (Intrinsics.areEqual(this.color, other.color)) {
                            return true;
                        }
                    }

                    return false;
                }
                return true;


            }

            /**
             * Because result starts at 0, the sum reduces to the color's own hash, or 0 when the
             * color is null, which keeps it consistent with equals.
             */
            public int hashCode() {
                byte prime = 31;
                int result = 0;
                result = result * prime + (this.color != null ? this.color.hashCode() : 0);
                return result;
            }

            public String toString() {
                return "StandalonePointer(color=" + this.color + ")";
            }
        }

        public static final class StandaloneDrawDropMode extends InteractionMode {
            public final Color2 color;


            public StandaloneDrawDropMode(Color2 color) {
                this.color = color;
            }


            public boolean equals(Object o) {
                if (this != o) {
                    if (o instanceof StandaloneDrawDropMode) {
                        StandaloneDrawDropMode other = (StandaloneDrawDropMode) o;
                        if (Intrinsics.areEqual(this.color, other.color)) {
                            return true;
                        }
                    }
                    return false;
                }else{
                    return true;
                }



            }

            public int hashCode() {
                byte prime = 31;
                int result = 0;
                result = result * prime + (this.color != null ? this.color.hashCode() : 0);
                return result;
            }

            public String toString() {
                return "StandaloneDrawDrop(color=" + this.color + ")";
            }
        }

        /**
         * This is the only variant that carries a scale, and it is one of two that carry a
         * resource id.
         */
        public static final class DrivenPointerMode extends InteractionMode {
            public final Color2 color;
            public final ResourceId resourceId;
            public final AnnotationScale scale;


            public DrivenPointerMode(Color2 color, ResourceId resourceId, AnnotationScale scale) {
                this.color = color;
                this.resourceId = resourceId;
                this.scale = scale;
            }


            public boolean equals(Object o) {
                if (this != o) {
                    if (o instanceof DrivenPointerMode) {
                        DrivenPointerMode other = (DrivenPointerMode) o;
                        // All three fields must match, so two driven pointer modes that differ
                        // only in scale are distinct states.
                        if (Intrinsics.areEqual(this.color, other.color) && Intrinsics.areEqual(this.resourceId, other.resourceId) && Intrinsics.areEqual(this.scale, other.scale)) {
                            return true;
                        }
                    }

                    return false;
                }
                return true;
            }

            public int hashCode() {
                byte prime = 31;
                int result = 0;
                // The fields fold in as ((c*31)+r)*31+p with silent int overflow; for example c=1,
                // r=2, p=100 gives 33*31+100 = 1123.
                result = result * prime + (this.color != null ? this.color.hashCode() : 0);
                // resource id and scale contribute their raw int values
                result = result * prime + (this.resourceId != null ? this.resourceId.value : 0);
                result = result * prime + (this.scale != null ? this.scale.percentage : 0);
                return result;
            }

            public String toString() {
                return "DrivenPointer(color=" + this.color + ", resourceId=" + this.resourceId + ", scale=" + this.scale + ")";
            }
        }

        public static final class DrivenDrawMode extends InteractionMode {
            public final Color2 color;


            public DrivenDrawMode(Color2 color) {
                this.color = color;
            }


            public boolean equals(Object o) {
                if (this != o) {
                    if (o instanceof DrivenDrawMode) {
                        DrivenDrawMode other = (DrivenDrawMode) o;
                        if (Intrinsics.areEqual(this.color, other.color)) {
                            return true;
                        }
                    }

                    return false;
                }
                return true;
            }

            public int hashCode() {
                // The local variables are declared in a different order than in the other
                // variants, but the result is still the color's hash, or 0 when the color is null.
                int result = 0;
                byte prime = 31;
                result = result * prime + (this.color != null ? this.color.hashCode() : 0);
                return result;
            }

            public String toString() {
                return "DrivenDraw(color=" + this.color + ")";
            }
        }

        public static final class DrivenDropMode extends InteractionMode {
            public final Color2 color;
            public final ResourceId resourceId;

            public DrivenDropMode(Color2 color, ResourceId resourceId) {
                this.color = color;
                this.resourceId = resourceId;
            }


            /**
             * Both the color and the resource id must match. A null resource id equals only
             * another null one.
             */
            public boolean equals(Object o) {
                if (this != o) {
                    if (o instanceof DrivenDropMode) {
                        DrivenDropMode other = (DrivenDropMode) o;
                        if (Intrinsics.areEqual(this.color, other.color) && Intrinsics.areEqual(this.resourceId, other.resourceId)) {
                            return true;
                        }
                    }

                    return false;
                }else{
                    return true;
                }
            }

            public int hashCode() {
                int result = 0;
                byte prime = 31;
                result = result * prime + (this.color != null ? this.color.hashCode() : 0);
                // With a null color and a resource id whose value is 5, the hash is 0*31+5 = 5.
                result = result * prime + (this.resourceId != null ? this.resourceId.value : 0);
                return result;
            }

            public String toString() {
                return "DrivenDrop(color=" + this.color + ", resourceId=" + this.resourceId + ")";
            }
        }
    }

    /**
     * Current write mode (driven / standalone) together with the active interaction mode.
     */
    final class ModeState {
        public final WriteMode writeMode;
        public final InteractionMode mode;


        /**
         * Neither argument is checked, so a ModeState can hold a null write mode or a null
         * interaction mode.
         */
        public ModeState(WriteMode writeMode, InteractionMode mode) {
            this.writeMode = writeMode;
            this.mode = mode;
        }

        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof ModeState) {
                    ModeState other = (ModeState) o;
                    // State equality is delegated to the fields. The write modes are enum
                    // constants compared by identity, and the interaction modes use the
                    // field-based equals defined above.
                    if (Intrinsics.areEqual(this.writeMode, other.writeMode) && Intrinsics.areEqual(this.mode, other.mode)) {
                        return true;
                    }
                }

                return false;
            }else{
                return true;
            }
        }

        public int hashCode() {
            byte prime = 31;
            // The write mode's hash seeds the result directly instead of starting from 0. Enum
            // hashCode is the identity hash, so the same state can hash differently across process
            // runs.
            int result = this.writeMode != null ? this.writeMode.hashCode() : 0;
            result = result * prime + (this.mode != null ? this.mode.hashCode() : 0);
            return result;
        }

        public String toString() {
            // The printed label is "Mode", not the class name, and the nested mode's own toString
            // supplies the inner text.
            return "Mode(writeMode=" + this.writeMode + ", mode=" + this.mode + ")";
        }
    }

    enum WriteMode {
        Driven,
        Standalone
    }
}
