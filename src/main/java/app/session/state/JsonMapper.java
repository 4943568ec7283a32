package app.session.state;

import e.a.e.network.EnumAdapters;
import e.a.e.network.TypeAdapters;

import e.g.a.e0;

/**
 * Holds one shared instance built once, with the two adapter factories registered before
 * construction, so every call uses the same adapters.
 */
public final class JsonMapper {
    public static final e0 gson;

    static {
        final var builder = new e0.a();
        builder.a(TypeAdapters.factory);
        builder.a(EnumAdapters.factory);
        gson = new e0(builder);
    }

    /**
     * Any parse failure is printed and turned into null, so callers must handle a null result
     * instead of catching an exception.
     */
    public static <T> T fromJson(Class<T> type, String json) {
        try {
            return gson.a(type).b(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> String toJson(Class<T> type, T obj) {
        return gson.a(type).e(obj);
    }
}
