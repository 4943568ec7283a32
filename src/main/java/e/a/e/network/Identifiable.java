/*
 * Declares the type-and-id pair that Relation.matches compares; UNKNOWN is a shared instance whose
 * type is "unknown".
 */
package e.a.e.network;

public interface Identifiable {
   Identifiable UNKNOWN = new Identifiable() {
      @Override
      public String getType() {
         return "unknown";
      }

      @Override
      public String getId() {
         return "";
      }
   };

   String getType();

   String getId();
}
