package e.a.e.network;

import e.g.a.a0;

import java.io.IOException;
import java.lang.reflect.Field;

/** A JSON adapter for {@link Enum} types with a fallback value. */
public final class EnumDefaultAdapter<T extends Enum<T>> extends e.g.a.r<T> {

    public final Class<T> enumType;
    public final T defaultValue;
    public final String[] names;
    public final T[] constants;
    public final e.g.a.w.a options;

    /**
     * names[i] belongs to constants[i], so the index of a matched option picks the constant and
     * the ordinal picks the name.
     */
    public EnumDefaultAdapter(final Class<T> enumType, final T defaultValue) {

        this.enumType = enumType;
        this.defaultValue = defaultValue;

        try {

            constants = enumType.getEnumConstants();
            names = new String[constants.length];

            for (int i = 0; i < constants.length; i++) {

                final T constant = constants[i];
                final Field field = enumType.getField(constant.name());
                final e.g.a.q_2 annotation = field.getAnnotation(e.g.a.q_2.class);

                // The JSON name comes from a q_2 annotation when one is present, otherwise from
                // the constant's name.
                String name = constant.name();

                if (annotation != null) {
                    name = annotation.name();
                }

                names[i] = name;
            }

            options = e.g.a.w.a.a(names);

        } catch (final NoSuchFieldException e) {
            // An enum constant always has a public field of its own name, so this cannot happen.
            throw new AssertionError(e);
        }
    }

    @Override
    public T a(final e.g.a.w reader) throws IOException {

        final int index = reader.C(options);

        // -1 means no name matched; the unmatched value then yields defaultValue, which may be
        // null.
        if (index != -1) {
            return constants[index];
        }

        reader.E();

        return defaultValue;
    }

    @Override
    public void f(final a0 writer, final T value) throws IOException {
        // A null value is written as a JSON null.
        writer.q(value == null ? null : names[value.ordinal()]);
    }

    @Override
    public String toString() {
        return StringUtils.newBuilder("JsonAdapter(").append(enumType.getName()).append(").defaultValue( ").append(defaultValue).append(")").toString();
    }

}
