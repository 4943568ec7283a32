/*
 * Maps a JSON body whose "data" member holds the typed payload and whose "included" member holds
 * related Identifiable records; getData returns null when given a null response.
 */
package e.a.e.network;

public class ApiResponse<T> {
   @com.squareup.moshi.Json(
      name = "data"
   )
   private final T data;
   @com.squareup.moshi.Json(
      name = "included"
   )
   private Identifiable[] included;

   public ApiResponse(Object data, EmptyPlaceholder placeholder) {
      this.data = (T) data;
   }

   public static <T> T getData(ApiResponse<T> apiResponse) {
      return apiResponse != null ? apiResponse.data : null;
   }

   public Identifiable[] getIncluded() {
      return this.included;
   }
}
