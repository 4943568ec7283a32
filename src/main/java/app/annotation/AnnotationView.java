/*
 * Declares the contract an annotation presenter fulfils, together with the small types passed
 * across it. The contract covers touch handling, tool and mode selection, outgoing messages,
 * enabling and disabling touches, and teardown. StateHandler, MessageSender and SenderIdGetter let
 * the host plug in behaviour. SenderColor, AnnotationRequest, TouchEvent, InbandMessage and
 * SettingsUrl each hold a single field. Each holder rejects a null field in its constructor and
 * compares by that field, so two instances with equal contents are equal and hash alike.
 */
package app.annotation;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import e.b.a.util.StringUtils;
import kotlin.jvm.internal.Intrinsics;

public interface AnnotationView {

    /**
     * AnnotationPresenter.setDrawingMode maps each constant onto the DrawModeController.DrawKind
     * of the same name.
     */
    public enum DrawingMode {
        Pointer,
        DrawDrop
    }

    /**
     * AnnotationPresenter.setCapability maps each constant one to one onto
     * DrawModeController.WriteMode.
     */
    public enum Capability {
        Driven,
        Standalone
    }

    public void reset();

    public void requestAnnotation(AnnotationView.AnnotationRequest request);

    /**
     * Returns whether the touch was handled. AnnotationPresenter returns true for every touch
     * while touches are disabled.
     */
    public boolean handleTouch(AnnotationView.TouchEvent touchEvent, View view);

    public void clear();

    /**
     * Receives the outcome of the settings load. onComplete is called on Ready, and onError is
     * called with the failure's throwable on Failure.
     */
    public interface StateHandler {
        public void onError(Throwable throwable);

        public void onComplete();
    }

    /**
     * Wraps the sender's colour string. DrawerFactory passes value into Color2 to build the
     * drawer.
     */
    public final static class SenderColor {
        public final String value;

        /**
         * The printed label is InitialSenderColor rather than the class name, which matters when
         * searching logs.
         */
        public String toString() {
            return StringUtils.appendTwo(StringUtils.newBuilder("InitialSenderColor(value="), this.value, ")");
        }

        public int hashCode() {
            String value = this.value;
            return value != null ? value.hashCode() : 0;
        }

        public boolean equals(Object other) {
            // Checks identity first, then type, then compares value with Intrinsics.areEqual. For
            // example, two SenderColor instances built from the same string are equal.
            return this != other ? (other instanceof AnnotationView.SenderColor ? Intrinsics.areEqual(this.value, ((AnnotationView.SenderColor) other).value) : false) : true;
        }

        public SenderColor(String value) {
            super();
            Intrinsics.checkNotNullParameter(value, "value");
            this.value = value;
        }
    }

    public void enableTouches();

    /**
     * Supplies an int sender id. ParserFactory hands this getter to the EventMessageMapper it
     * builds.
     */
    interface SenderIdGetter {
        public int get();
    }

    public void setCapability(AnnotationView.Capability capability);

    public void sendMessage(AnnotationView.InbandMessage message);

    public void setDrawingMode(AnnotationView.DrawingMode mode);

    public void disableTouches();

    /**
     * AnnotationPresenter calls send once for every message the mapper emits on annotatedEvents.
     */
    public interface MessageSender {
        public void send(InbandMessage message);
    }

    /**
     * Carries the string that AnnotationPresenter.requestAnnotation passes to
     * DrawModeController.setTool.
     */
    public final static class AnnotationRequest {
        public final String jsonValue;

        public String toString() {
            return StringUtils.appendTwo(StringUtils.newBuilder("AnnotationRequest(jsonValue="), this.jsonValue, ")");
        }

        public int hashCode() {
            String value = this.jsonValue;
            return value != null ? value.hashCode() : 0;
        }

        public boolean equals(Object other) {
            return this != other ? (other instanceof AnnotationView.AnnotationRequest ? Intrinsics.areEqual(this.jsonValue, ((AnnotationView.AnnotationRequest) other).jsonValue) : false) : true;
        }

        public AnnotationRequest(String jsonValue) {
            super();
            Intrinsics.checkNotNullParameter(jsonValue, "jsonValue");
            this.jsonValue = jsonValue;
        }
    }

    public ViewGroup getContainer();

    /**
     * Wraps the raw MotionEvent, which handleTouch unwraps for the touch handler. equals defers to
     * MotionEvent's own equals through Intrinsics.areEqual.
     */
    public final static class TouchEvent {
        public final MotionEvent motionEvent;

        public String toString() {
            return StringUtils.newBuilder("Touch(motionEvent=").append(this.motionEvent).append(")").toString();
        }

        public int hashCode() {
            MotionEvent value = this.motionEvent;
            return value != null ? value.hashCode() : 0;
        }

        public boolean equals(Object other) {
            return this != other ? (other instanceof AnnotationView.TouchEvent ? Intrinsics.areEqual(this.motionEvent, ((AnnotationView.TouchEvent) other).motionEvent) : false) : true;
        }

        public TouchEvent(MotionEvent motionEvent) {
            super();
            Intrinsics.checkNotNullParameter(motionEvent, "motionEvent");
            this.motionEvent = motionEvent;
        }
    }

    /**
     * A text message passed between a presenter and the mapper. sendMessage pushes one in, and the
     * presenter forwards each one the mapper emits.
     */
    public final static class InbandMessage {
        public final String message;

        public boolean equals(Object other) {
            return this != other ? (other instanceof AnnotationView.InbandMessage ? Intrinsics.areEqual(this.message, ((AnnotationView.InbandMessage) other).message) : false) : true;
        }

        public int hashCode() {
            String value = this.message;
            return value != null ? value.hashCode() : 0;
        }

        public String toString() {
            return StringUtils.appendTwo(StringUtils.newBuilder("InbandMessageAnnotation(message="), this.message, ")");
        }

        public InbandMessage(String message) {
            super();
            Intrinsics.checkNotNullParameter(message, "message");
            this.message = message;
        }
    }

    /**
     * Settings location that ApiClientFactory passes, together with the service, to
     * SettingsRepositoryImpl.
     */
    public final static class SettingsUrl {
        public final String url;

        public boolean equals(Object other) {
            return this != other ? (other instanceof AnnotationView.SettingsUrl ? Intrinsics.areEqual(this.url, ((AnnotationView.SettingsUrl) other).url) : false) : true;
        }

        public int hashCode() {
            String value = this.url;
            return value != null ? value.hashCode() : 0;
        }

        public String toString() {
            return StringUtils.appendTwo(StringUtils.newBuilder("AdvancedAnnotationsSettingsUrl(url="), this.url, ")");
        }

        public SettingsUrl(String url) {
            super();
            Intrinsics.checkNotNullParameter(url, "url");
            this.url = url;
        }
    }
}
