/*
 * Retrofit declaration for a multipart POST to v2/ocr that uploads a front part and a back part,
 * sends an auth hash header and expects no body back.
 */
package app.ocr;

import e.a.e.network.AuthHash;
import e.a.e.network.Timeout;

import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface OcrService {

    /**
     * Twenty-second write and read limits are declared for this upload only.
     */
    @Timeout(write = 20, read = 20, unit = TimeUnit.SECONDS)
    @Multipart
    @Headers({"Accept: application/vnd.api+json"})
    @POST("v2/ocr")
    Call<Void> recognize(@Header("X-Authorization-Hash") AuthHash authorisation,
                         @Part MultipartBody.Part front,
                         @Part MultipartBody.Part back);
}
