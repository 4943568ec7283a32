/*
 * Request body for cancelling an agent request; it serialises as {"agent_request": {"status":
 * "attendee_cancel", "id": ...}} with the id given to the constructor.
 */
package app.agent;

import com.squareup.moshi.Json;

public class AgentRequest {

  @Json(name = "agent_request")
  private final AgentRequestData data;

  public AgentRequest(final String requestId) {
    this.data = new AgentRequestData(requestId);
  }

  public static class AgentRequestData {

    @Json(name = "status")
    public String status = "attendee_cancel";

    @Json(name = "id")
    public String id;

    public AgentRequestData(String id) {
      this.id = id;
    }

  }
}
