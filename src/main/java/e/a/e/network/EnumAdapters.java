package e.a.e.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Marks an enum whose JSON adapter falls back to a named constant for unknown values.
 *
 * <p>Requires {@link #factory} to be added to the Moshi builder.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnumAdapters {

	/** Name of the constant used when the JSON value matches no constant. */
	String name();

	JsonAdapter.Factory factory = new JsonAdapter.Factory() {

		@Override
		public JsonAdapter<?> create(final Type type, final Set<? extends Annotation> annotations, final Moshi moshi) {

			// Qualified uses are left to other factories, such as the one in EnumDefault.
			if (!annotations.isEmpty()) {
				return null;
			}

			final Class rawType = Types.getRawType(type);

			if (!rawType.isEnum()) {
				return null;
			}

			final EnumAdapters annotation = (EnumAdapters) rawType.getAnnotation(EnumAdapters.class);
			// Enums without this annotation get null, so a later or built-in factory handles them.
			// A name matching no constant makes Enum.valueOf throw when the adapter is created.
			return annotation != null ? new EnumFallbackAdapter(rawType, annotation.name()).nullSafe() : null;
		}

	};

}
