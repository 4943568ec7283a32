/*
 * Wraps another adapter so that a JSON null reads as a preset fallback instead of reaching the
 * delegate, while writing always goes to the delegate. Fallback.factory builds it for
 * primitive-typed values.
 */
package e.a.e.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Returns a fallback value when the JSON value is null, otherwise delegates.
 *
 * @param <T> Type to de/serialize.
 */
public final class FallbackOnNullAdapter<T> extends JsonAdapter<T> {

	/**
	 * The eight primitive class objects, such as boolean.class, not the boxed types;
	 * Fallback.factory accepts only these, and each has a matching fallback element in Fallback.
	 */
	public static final Set<Class<?>> PRIMITIVE_TYPES;

	static {
		PRIMITIVE_TYPES = new LinkedHashSet<>();
		PRIMITIVE_TYPES.add(Boolean.TYPE);
		PRIMITIVE_TYPES.add(Byte.TYPE);
		PRIMITIVE_TYPES.add(Character.TYPE);
		PRIMITIVE_TYPES.add(Double.TYPE);
		PRIMITIVE_TYPES.add(Float.TYPE);
		PRIMITIVE_TYPES.add(Integer.TYPE);
		PRIMITIVE_TYPES.add(Long.TYPE);
		PRIMITIVE_TYPES.add(Short.TYPE);
	}

	public final JsonAdapter<T> delegate;
	public final T fallback;
	public final String fallbackName;

	public FallbackOnNullAdapter(final JsonAdapter<T> delegate, final T fallback, final String fallbackName) {
		this.delegate = delegate;
		this.fallback = fallback;
		this.fallbackName = fallbackName;
	}

	@Override
	public T fromJson(final JsonReader reader) throws IOException {
		if (reader.peek() == JsonReader.Token.NULL) {
			// The null must be consumed before returning, otherwise the reader would still sit on
			// it for the next read.
			reader.nextNull();
			return fallback;
		}

		return delegate.fromJson(reader);
	}

	@Override
	public void toJson(final JsonWriter writer, final T value) throws IOException {
		delegate.toJson(writer, value);
	}

	@Override
	public String toString() {
		return delegate + ".fallbackOnNull(" + fallbackName + "=" + fallback + ")";
	}

}
