/*
 * Moshi adapter handed out by TypeAdapters.FACTORY, so a qualified field's JSON is consumed
 * without parsing and always comes back as null.
 */
package e.a.e.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

/** Skips the value when reading and writes null. */
public final class IgnoredAdapter<T> extends JsonAdapter<T> {
   @Override
   public T fromJson(JsonReader reader) throws IOException {
      reader.skipValue();
      return null;
   }

   @Override
   public void toJson(JsonWriter writer, T value) throws IOException {
      writer.nullValue();
   }
}
