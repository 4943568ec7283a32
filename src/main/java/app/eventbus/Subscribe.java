/*
 * Runtime-retained method annotation that EventBus finds by reflection to register subscribers.
 */
package app.eventbus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    /**
     * MAIN delivers on the handler built from the looper passed to EventBus.
     */
    ThreadMode thread() default ThreadMode.MAIN;

    enum ThreadMode {

        MAIN,

        /**
         Run on the HandlerThread "event-bus-bg"
         */
        BACKGROUND
    }
}
