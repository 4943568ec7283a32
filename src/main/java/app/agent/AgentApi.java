/*
 * Declares the Retrofit endpoints this package calls: creating, cancelling and updating agent
 * requests, registering a guest call, reading a conference invitation and fetching a reference
 * configuration. Each method only builds a Call, and nothing is sent until the caller enqueues it,
 * as AgentManager does. Most endpoints authenticate with an AuthToken in X-Authorization.
 * createCall instead sends an AuthHash with JSON:API media types, and getReference sends no
 * credentials.
 */
package app.agent;

import com.lanmezo.universal.guest.Calls;

import e.a.e.network.ApiResponse;
import e.a.e.network.AuthHash;
import e.a.e.network.AuthToken;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface AgentApi {

  @POST("v1.7/external/agentRequests")
  Call<AgentRequestResponse> createAgentRequest(@Header("X-Authorization") AuthToken authToken, @Body AgentRequestCreate body);

  @POST
  Call<AgentRequestResponse> createAgentRequestAt(@Header("X-Authorization") AuthToken authToken,
      @Url HttpUrl agentRequestsUrl, @Body AgentRequestCreate body);

  @Headers({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
  @POST("v2/calls")
  Call<ApiResponse<Calls>> createCall(@Header("X-Authorization-Hash") AuthHash authHash, @Body ApiResponse<Calls> apiResponse);

  @PATCH("v1.7/external/agentRequests/{id}")
  Call<Void> cancelAgentRequest(@Header("X-Authorization") AuthToken authToken, @Path("id") String agentRequestId,
      @Body AgentRequest body);

  @PATCH
  Call<Void> updateAgentRequestAt(@Header("X-Authorization") AuthToken authToken,
      @Url HttpUrl agentRequestUrl, @Body AgentRequest body);

  @GET("v1.7/external/conferenceInvitations/{id}")
  Call<ConferenceInvitation> getConferenceInvitation(@Header("X-Authorization") AuthToken authToken, @Path("id") int invitationId);

  @GET("v1.7/attendee/references/{ref}")
  Call<String> getReference(@Header("Accept-Language") String acceptLanguage, @Path("ref") String reference);
}
