/*
 * Reads and writes enum constants by their JSON names, returning a fixed default, which may be
 * null, for any JSON value that matches no name. EnumDefault.factory builds it when an enum-typed
 * value carries that qualifier. The constructor resolves every name once, so reads and writes are
 * array lookups.
 */
package e.a.e.network;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import e.b.a.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.Field;

/** A JSON adapter for {@link Enum} types with a fallback value. */
public final class EnumDefaultAdapter<T extends Enum<T>> extends JsonAdapter<T> {

    public final Class<T> enumType;
    public final T defaultValue;
    /**
     * Parallel to constants: names[i] is the JSON name of constants[i], and because
     * getEnumConstants lists constants in ordinal order, names[value.ordinal()] is the name of
     * value.
     */
    public final String[] names;
    public final T[] constants;
    public final JsonReader.Options options;

    public EnumDefaultAdapter(final Class<T> enumType, final T defaultValue) {

        this.enumType = enumType;
        this.defaultValue = defaultValue;

        try {

            constants = enumType.getEnumConstants();
            names = new String[constants.length];

            for (int i = 0; i < constants.length; i++) {

                final T constant = constants[i];
                // Each enum constant is a public static field of the same name, so getField finds
                // it; the AssertionError below treats that lookup as never failing.
                final Field field = enumType.getField(constant.name());
                final Json annotation = field.getAnnotation(Json.class);

                // The JSON name comes from a @Json annotation when one is present, otherwise from
                // the constant's name.
                String name = constant.name();

                if (annotation != null) {
                    // For example, a constant FOO annotated @Json(name = "foo") gets "foo", while
                    // one without the annotation keeps "FOO".
                    name = annotation.name();
                }

                names[i] = name;
            }

            options = JsonReader.Options.of(names);

        } catch (final NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public T fromJson(final JsonReader reader) throws IOException {

        // With names {"ON", "off"}, a JSON "off" returns 1 and is consumed; any other string, a
        // null or a non-string token returns -1 and leaves the value unread.
        final int index = reader.selectString(options);

        if (index != -1) {
            return constants[index];
        }

        // The unmatched value must be consumed here, or the enclosing reader's next read would
        // start at this same value.
        reader.skipValue();

        return defaultValue;
    }

    @Override
    public void toJson(final JsonWriter writer, final T value) throws IOException {
        // A null value is written as JSON null; any other constant is written by its resolved JSON
        // name, not by name().
        writer.value(value == null ? null : names[value.ordinal()]);
    }

    @Override
    public String toString() {
        return StringUtils.newBuilder("JsonAdapter(").append(enumType.getName()).append(").defaultValue( ").append(defaultValue).append(")").toString();
    }

}
