package app.agent;

import com.squareup.moshi.Json;

/**
 * Moshi model of an agent request as the server returns it under "agent_request".
 * AgentRequestCallback reads it from success and 410 replies and hands data to the step.
 */
public class AgentRequestResponse {
  @Json(name = "agent_request")
  public AgentRequestInfo data;

  public static class AgentRequestInfo {

    @Json(name = "id")
    public String id;

    @Json(name = "status")
    public String status;

    @Json(name = "uid")
    public String uid;

    @Json(name = "partner")
    public String partner;

    @Json(name = "product")
    public int productId;

    @Json(name = "case")
    public String caseId;

    @Json(name = "reference")
    public String reference;

    // Estimated agent waiting time
    @Json(name = "waiting_time")
    public int estimatedTime;
  }
}
