/*
 * Retrofit interface for the two proposition endpoints, both sending an AuthToken in the
 * X-Authorization header and expecting no response body.
 */
package e.a.e.c0.proposition;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import e.a.e.network.AuthToken;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Interface that communicates with the Proposition API
 *
 *
 */
public interface PropositionService {

    /**
     * Changes the proposition's state; the click listeners pass a raw JSON RequestBody rather than
     * an object to serialize.
     */
    @PATCH("v1.7/external/propositions/{id}")
    Call<Void> updateCaseState(@Header("X-Authorization") AuthToken authToken,
                               @Path("id") String id,
                               @Body RequestBody requestBody);

    /**
     * Multipart upload; SignClickListener sends a single PNG part named signature.
     */
    @Multipart
    @POST("v1.7/external/propositions/{id}/signature")
    Call<Void> uploadSignature(@Header("X-Authorization") AuthToken authToken,
                               @Path("id") String id,
                               @Part MultipartBody.Part file);
}
