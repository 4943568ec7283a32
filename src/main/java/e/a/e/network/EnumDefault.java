package e.a.e.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * JSON qualifier for an {@link Enum} value that provides a fallback for unknown values.
 *
 * <p>Requires {@link #factory} to be added to the Moshi builder.
 */
@JsonQualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumDefault {

    /**
     * Fallback value; an empty string means null.
     */
    String value();

	JsonAdapter.Factory factory = new JsonAdapter.Factory() {
		@Override
		public JsonAdapter<?> create(final Type type, final Set<? extends Annotation> annotations, final Moshi moshi) {

			final Class rawType = Types.getRawType(type);

			if (!rawType.isEnum()) {
				return null;
			}

			// Acts only on qualified uses, so unqualified enums are left to other factories.
			if (annotations.isEmpty()) {
				return null;
			}

			Set<Annotation> remaining = null;
			Enum defaultValue = null;

			for (final Annotation annotation : annotations) {

				// Only the first EnumDefault among the annotations counts.
				if (!(annotation instanceof EnumDefault)) {
					continue;
				}

				final Set<Annotation> copy = new LinkedHashSet<>(annotations);
				copy.remove(annotation);
				remaining = Collections.unmodifiableSet(copy);

				final String value = ((EnumDefault) annotation).value();
				// The value must equal a constant's Java name exactly, not its JSON name. Any
				// other non-empty value makes Enum.valueOf throw.
				defaultValue = !"".equals(value) ? Enum.valueOf(rawType, value) : null;
				break;
			}

			// No EnumDefault was present, so other factories get their turn.
			if (remaining == null) {
				return null;
			}

			return new EnumDefaultAdapter(rawType, defaultValue);
		}
	};

}
