/*
 * Shared Moshi instance with project type and enum adapter factories, plus two typed helpers that
 * convert one class to and from JSON text.
 */
package app.session.state;

import e.a.e.network.EnumAdapters;
import e.a.e.network.TypeAdapters;

import com.squareup.moshi.Moshi;

public final class JsonMapper {
    public static final Moshi gson;

    static {
        gson = new Moshi.Builder().add(TypeAdapters.FACTORY).add(EnumAdapters.factory).build();
    }

    /**
     * Any parse or adapter exception is printed and turned into null. A caller therefore cannot
     * tell a failure apart from JSON that decodes to null. `toJson` does not catch, so its
     * exceptions reach the caller.
     */
    public static <T> T fromJson(Class<T> type, String json) {
        try {
            return gson.adapter(type).fromJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> String toJson(Class<T> type, T obj) {
        return gson.adapter(type).toJson(obj);
    }
}
