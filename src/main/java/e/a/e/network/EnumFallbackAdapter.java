/*
 * Reads and writes enum constants by their JSON names, as EnumDefaultAdapter does, but resolves
 * the fallback constant from its name at construction, so a name that matches no constant makes
 * Enum.valueOf throw IllegalArgumentException there. EnumAdapters.factory builds it for enums that
 * carry the EnumAdapters annotation and wraps it in nullSafe, so JSON null and null values never
 * reach fromJson or toJson.
 */
package e.a.e.network;

import e.b.a.util.StringUtils;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;

/** A JSON adapter for enums that falls back to a fixed constant for unknown values.
 *
 * @param <T> an {@linkplain Enum enum}.
 */
public final class EnumFallbackAdapter<T extends Enum<T>> extends JsonAdapter<T> {

    public final T fallbackValue;
    public final Class<T> enumType;
    public final T[] constants;
    public final String[] names;
    public final JsonReader.Options options;

    public EnumFallbackAdapter(final Class<T> enumType, final String fallbackName) {
    	this.fallbackValue = Enum.valueOf(enumType, fallbackName);
        this.enumType = enumType;

        try {

            constants = enumType.getEnumConstants();
            names = new String[constants.length];

            for (int i = 0; i < constants.length; i++) {

                final T constant = constants[i];
                final Field field = enumType.getField(constant.name());
                final Json annotation = field.getAnnotation(Json.class);

                String name = constant.name();

                if (annotation != null) {
                    name = annotation.name();
                }

                names[i] = name;
            }

            // The index order in options follows names, which follows constant ordinal order, so
            // the index from selectString picks from constants directly.
            options = JsonReader.Options.of(names);

        } catch (final NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public T fromJson(final JsonReader reader) throws IOException {

        final int index = reader.selectString(options);

        if (index != -1) {
            return constants[index];
        }

        // An unmatched string is consumed with nextString so the reader moves past it; for
        // example, with names {"A", "B"} and fallback B, a JSON "Z" yields B.
        reader.nextString();

        return fallbackValue;
    }

    @Override
    public void toJson(final JsonWriter writer, final T value) throws IOException {
        // Writes the resolved JSON name, so a constant renamed by @Json round-trips to the same
        // string it was read from.
        writer.value(names[value.ordinal()]);
    }

    @Override
    public String toString() {
        return StringUtils.newBuilder("JsonAdapter(").append(enumType.getName()).append(").fallbackEnum(").append(fallbackValue).append(")").toString();
    }

}
