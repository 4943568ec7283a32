/*
 * Retrofit endpoints for offline media: one opens a session from a JSON:API body, and the other
 * posts two multipart parts to a URL the caller gives. Both take the Authorization header verbatim
 * and return raw bodies.
 */
package app.upload.offline;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface OfflineMediaApi {

    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"
    })
    @POST("v3/offlineMediaSessions")
    Call<okhttp3.ResponseBody> createOfflineSession(@Header("Authorization") String header, @retrofit2.http.Body OfflineSessionRequest body );

    @Multipart
    @POST
    Call<okhttp3.ResponseBody> uploadMedia(@Url String url, @Header("Authorization") String header, @Part okhttp3.MultipartBody.Part data, @Part okhttp3.MultipartBody.Part picture);
}
