package app.agent.api;

import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.Recording;
import com.lanmezo.universal.agent.TemporaryToken;
import com.lanmezo.universal.agent.Usecase;

import e.a.e.network.ApiResponse;
import e.a.e.network.AuthHash;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Definition of the backend API.
 */
public interface ApiService {

    /**
     * Get a usecase
     *
     * @param authHash The token
     * @param usecaseId The usecase id
     * @return The usecase
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json"
            }
    )
    @GET("v2/usecases/{id}")
    Call<ApiResponse<Usecase>> getUsecase(@Header("X-Authorization-Token") AuthHash authHash, @Path("id") String usecaseId);

    /**
     * Create a recording
     *
     * @param authHash The token
     * @param body The recording
     * @return The created recording
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json",
                    "Content-Type: application/vnd.api+json; charset=UTF-8"
            }
    )
    @POST("v2/recordings")
    Call<ApiResponse<Recording>> createRecording(@Header("X-Authorization-Token") AuthHash authHash, @Body ApiResponse<Recording> body);

    /**
     * Update a recording
     *
     * @param authHash The token
     * @param recordingId The recording id
     * @param body The recording
     * @return The updated recording
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json",
                    "Content-Type: application/vnd.api+json; charset=UTF-8"
            }
    )
    @PATCH("v2/recordings/{id}")
    Call<ApiResponse<Recording>> updateRecording(@Header("X-Authorization-Token") AuthHash authHash, @Path("id") String recordingId, @Body ApiResponse<Recording> body);

    /**
     * Create an authorization token
     *
     * @param body The authorization token request
     * @return The created authorization token
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json",
                    "Content-Type: application/vnd.api+json; charset=UTF-8"
            }
    )
    @POST("v2/authorization-tokens")
    Call<ApiResponse<AuthorizationToken>> createAuthorizationToken(@Body ApiResponse<AuthorizationToken> body);

    /**
     * Delete an authorization token
     *
     * @param id the id of the authorization token to delete
     * @return An empty call
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json"
            }
    )
    @DELETE("v2/authorization-tokens/{id}")
    Call<Void> deleteAuthorizationToken(@Path("id") String id);

    /**
     * Get the identity with its related resources
     *
     * @param authHash The token
     * @return The identity
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json"
            }
    )
    @GET("v2/identity?include=provider,consent,usecases,guest-product,guest-language,guest-location,guest-product.usecase,pincode,pincode.usecase,pincode.case-report,provider.customizations,usecases.customizations,ar-overlay-models,offline-media-usecases,live-ocr-models,integrations")
    Call<ApiResponse<Identity>> getIdentity(@Header("X-Authorization-Token") AuthHash authHash);

    /**
     * Update the identity
     *
     * @param authHash The token
     * @param body The identity
     * @return The updated identity
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json",
                    "Content-Type: application/vnd.api+json; charset=UTF-8"
            }
    )
    @PATCH("v2/identity")
    Call<ApiResponse<Identity>> updateIdentity(@Header("X-Authorization-Token") AuthHash authHash, @Body ApiResponse<Identity> body);

    /**
     * Send a test request
     *
     * @param authHash The token
     * @return An empty call
     */
    @Headers("Accept: application/vnd.api+json")
    @POST("v2/test")
    Call<Void> testConnection(@Header("X-Authorization-Token") AuthHash authHash);

    /**
     * Creates a temporary token; no authorization header is sent.
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json",
                    "Content-Type: application/vnd.api+json; charset=UTF-8"
            }
    )
    @POST("v2/temporary-tokens")
    Call<ApiResponse<TemporaryToken>> createTemporaryToken(@Body ApiResponse<TemporaryToken> tokenLike);

    /**
     * Updates a temporary token by id, again without an authorization header.
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json",
                    "Content-Type: application/vnd.api+json; charset=UTF-8"
            }
    )
    @PATCH("v2/temporary-tokens/{id}")
    Call<ApiResponse<TemporaryToken>> updateTemporaryToken(@Path("id") String temporaryTokenId, @Body ApiResponse<TemporaryToken> tokenLike);

    /**
     * Create a new pincode
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json",
                    "Content-Type: application/vnd.api+json; charset=UTF-8"
            }
    )
    @POST("v2/pincodes")
    Call<ApiResponse<Pincode>> createPincode(@Header("X-Authorization-Token") AuthHash authHash, @Body ApiResponse<Pincode> pincode);

    /**
     * Get an existing pincode
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json"
            }
    )
    @GET("v2/pincodes/{id}?include=usecase,case-report")
    Call<ApiResponse<Pincode>> getPincode(@Header("X-Authorization-Token") AuthHash authHash, @Path("id") String pincodeId);

    /**
     * Update an existing pincode
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json",
                    "Content-Type: application/vnd.api+json; charset=UTF-8"
            }
    )
    @PATCH("v2/pincodes/{id}")
    Call<ApiResponse<Pincode>> updatePincode(@Header("X-Authorization-Token") AuthHash authHash,
                                             @Path("id") String pincodeId,
                                             @Body ApiResponse<Pincode> pincode);

    /**
     * Delete an existing pincode
     */
    @Headers(
            {
                    "Accept: application/vnd.api+json"
            }
    )
    @DELETE("v2/pincodes/{id}")
    Call<Void> deletePincode(@Header("X-Authorization-Token") AuthHash authHash, @Path("id") String pincodeId);
}
