package exception.events;

import java.lang.reflect.Method;

/**
 * Holds an exception thrown by a method that handled an event.
 */
public final class ExceptionEvent<Ex extends Exception, Ev> {
    public final Ex exception;
    /**
     * Kept so handlers can see which event triggered the failure.
     */
    public final Ev event; // the event that caused this exception
    /**
     * Method that threw; toString calls toGenericString on it, so it must not be null.
     */
    public final Method method;
    public final Object target;

    public ExceptionEvent(Ex exception, Ev event, Method method, Object target) {
        this.exception = exception;
        this.event = event;
        this.method = method;
        this.target = target;
    }

    @Override
    public String toString() {
        return new StringBuilder(256).append("ExceptionEvent{exception=").append(exception)
                .append(", event=").append(event).append(", method=").append(method.toGenericString())
                .append(", target=").append(target).append('}').toString();
    }
}
