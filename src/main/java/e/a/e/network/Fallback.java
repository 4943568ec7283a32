/*
 * Lets a primitive field or method supply its own value for a JSON null. The annotation's elements
 * hold one default per primitive type, and the factory picks the element that matches the target
 * type. It then wraps Moshi's normal adapter for that type in FallbackOnNullAdapter. For example,
 * @Fallback(fallbackInt = 5) on an int field reads "count": null as 5.
 */
package e.a.e.network;

import android.util.Pair;

import e.b.a.util.StringUtils;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * JSON qualifier that replaces a null value of a primitive type with a fallback, read from
 * this annotation's "fallback" + type name method.
 */
@JsonQualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Fallback {

    boolean fallbackBoolean() default false;

    byte fallbackByte() default 0;

    char fallbackChar() default '\0';

    double fallbackDouble() default 0;

    float fallbackFloat() default 0;

    int fallbackInt() default 0;

    long fallbackLong() default 0;

    short fallbackShort() default 0;

    JsonAdapter.Factory factory = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(final Type type, final Set<? extends Annotation> annotations, final Moshi moshi) {

            if (!Fallback.class.isAnnotationPresent(JsonQualifier.class)) {
                throw new IllegalArgumentException(Fallback.class + " is not a JsonQualifier.");
            }

            // Holds the Fallback annotation found and the qualifiers left once it is removed; it
            // stays null when no Fallback is present, and the factory then returns null so Moshi
            // tries other factories.
            Pair<Annotation, Set<Annotation>> pair = null;

            if (!annotations.isEmpty()) {
                for (final Annotation annotation : annotations) {
                    if (Fallback.class.equals(annotation.annotationType())) {
                        // Removing Fallback from the qualifier set lets the delegate lookup below
                        // resolve Moshi's plain adapter for the type instead of coming back to
                        // this factory.
                        final Set<Annotation> remaining = new LinkedHashSet<>(annotations);
                        remaining.remove(annotation);
                        pair = new Pair<>(annotation, Collections.unmodifiableSet(remaining));
                        break;
                    }
                }
            }

            if (pair == null) {
                return null;
            }

            final Class<?> rawType = Types.getRawType(type);

            // Only the eight primitive classes qualify, so a Fallback on a boxed Integer or a
            // String leaves this factory returning null.
            if (!FallbackOnNullAdapter.PRIMITIVE_TYPES.contains(rawType)) {
                return null;
            }

            final String simpleName = rawType.getSimpleName();
            // The element name is built from the type name: int gives "fallbackInt", boolean gives
            // "fallbackBoolean" and char gives "fallbackChar".
            final String methodName = StringUtils.concatStrings("fallback", simpleName.substring(0, 1).toUpperCase(Locale.US) + simpleName.substring(1));

            final Fallback fallback = (Fallback) pair.first;
            Object fallbackValue;

            try {

                final Method method = Fallback.class.getMethod(methodName);
                // Invoking the element on the annotation instance returns its boxed value, for
                // example Integer 0 when fallbackInt was not set.
                final Object invoked = method.invoke(fallback);

                fallbackValue = invoked;

            } catch (final Exception e) {
                throw new AssertionError(e);
            }

            // The delegate keeps any other qualifiers; methodName is passed so the wrapper's
            // toString can show which element supplied the value.
            return new FallbackOnNullAdapter<>(moshi.adapter(type, pair.second), fallbackValue, methodName);
        }
    };

}
