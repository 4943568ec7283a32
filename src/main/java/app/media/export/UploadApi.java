/*
 * Declares Retrofit endpoints that create picture groups and upload pictures, each in two
 * variants: one sends a token string in X-Authorization-Token, the other an AuthHash in
 * X-Authorization-Hash. Every call posts and accepts JSON:API bodies and returns a Call that the
 * caller must enqueue or execute.
 */
package app.media.export;

import e.a.e.network.AuthHash;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface UploadApi {

    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"
    })
    @POST("v2/upload-picture-groups")
    Call<UploaderClient.UploadResponse> createPictureGroup(@Header("X-Authorization-Token") String header, @retrofit2.http.Body UploadRequest body);

    /**
     * Retrofit turns the AuthHash into the header text with its string converter, which by default
     * is toString.
     */
    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"
    })
    @POST("v2/upload-pictures")
    Call<Void> uploadPictureWithHash(@Header ("X-Authorization-Hash") AuthHash hash, @retrofit2.http.Body UploadRequest2 body);

    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"
    })
    @POST("v2/upload-pictures")
    Call<Void> uploadPicture(@Header("X-Authorization-Token") String header, @retrofit2.http.Body UploadRequest2 body);

    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"
    })
    @POST("v2/upload-picture-groups")
    Call<UploaderClient.UploadResponse> createPictureGroupWithHash(@Header("X-Authorization-Hash") AuthHash hash, @retrofit2.http.Body UploadRequest body);

}
