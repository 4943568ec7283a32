/*
 * Models a JSON reference with an id and a type, used to find the matching Identifiable record.
 * create returns null unless both the id and the type are non-empty. matches compares both fields
 * with TextUtils.equals, which accepts nulls.
 */
package e.a.e.network;

import android.text.TextUtils;

public class Relation {
   @com.squareup.moshi.Json(
      name = "id"
   )
   private final String id;
   @com.squareup.moshi.Json(
      name = "type"
   )
   private final String type;

   public Relation(String id, String type) {
      this.id = id;
      this.type = type;
   }

   public static Relation create(String id, String type) {
      return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(type) ? new Relation(id, type) : null;
   }

   public String getId() {
      return this.id;
   }

   public boolean hasType(String type) {
      // A null argument throws NullPointerException, while a null stored type simply gives false.
      return type.equals(this.type);
   }

   public boolean matches(Identifiable identifiable) {
      return TextUtils.equals(identifiable.getId(), this.id) && TextUtils.equals(identifiable.getType(), this.type);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder("Linkage{id='");
      sb.append(this.id).append('\'').append(", type='");
      return sb.append(this.type).append('\'').append('}').toString();
   }
}
