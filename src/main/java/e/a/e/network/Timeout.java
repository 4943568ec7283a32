/*
 * Annotations on Retrofit service methods that TimeoutInterceptor reads at runtime to set per-call
 * timeouts. @Timeout sets any of connect, write and read with one shared unit, where -1 means
 * unset; each nested annotation sets a single timeout and takes precedence over @Timeout.
 */
package e.a.e.network;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Timeout {
   int connect() default -1;

   int write() default -1;

   int read() default -1;

   TimeUnit unit();

   @Retention(RetentionPolicy.RUNTIME)
   @Target({ElementType.METHOD})
   public @interface ReadTimeout {
      int value();

      TimeUnit unit();
   }

   @Retention(RetentionPolicy.RUNTIME)
   @Target({ElementType.METHOD})
   public @interface WriteTimeout {
      int value();

      TimeUnit unit();
   }

   @Retention(RetentionPolicy.RUNTIME)
   @Target({ElementType.METHOD})
   public @interface ConnectTimeout {
      int value();

      TimeUnit unit();
   }
}
