/*
 * Declares a Moshi JSON qualifier for fields and methods; the attached factory answers only when
 * this qualifier is among the requested annotations, and otherwise defers to other adapters. Moshi
 * consults the factory only after it is added to a Moshi.Builder.
 */
package e.a.e.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

@JsonQualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface TypeAdapters {
   // Serves IgnoredAdapter for values carrying this qualifier.
   JsonAdapter.Factory FACTORY = new JsonAdapter.Factory() {
      @Override
      public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
         // This check always passes, because the annotation is declared with @JsonQualifier above.
         if (!TypeAdapters.class.isAnnotationPresent(JsonQualifier.class)) {
            throw new IllegalArgumentException(TypeAdapters.class + " is not a JsonQualifier.");
         } else {
            Set remaining = null;
            if (!annotations.isEmpty()) {
               Iterator<? extends Annotation> iterator = annotations.iterator();

               while(iterator.hasNext()) {
                  Annotation annotation = iterator.next();
                  // The search stops at the first TypeAdapters annotation; the remaining set
                  // matters only through being non-null, so any other qualifiers on the same field
                  // do not change the result.
                  if (TypeAdapters.class.equals(annotation.annotationType())) {
                     Set result = new LinkedHashSet(annotations);
                     result.remove(annotation);
                     remaining = Collections.unmodifiableSet(result);
                     break;
                  }
               }
            }

            if (remaining == null) {
               // Returning null lets Moshi try the next factory, e.g. for an unannotated String
               // field.
               return null;
            }

            return new IgnoredAdapter<>();
         }
      }
   };
}
