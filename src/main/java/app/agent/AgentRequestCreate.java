package app.agent;

import android.content.Context;
import android.content.res.Configuration;

import com.squareup.moshi.Json;

/**
 * POST body for external API creating agent request.
 */
public class AgentRequestCreate {


  /**
   * Serialized under "agent_request"; fields below form the nested object.
   */
  @Json(name = "agent_request")
  public AgentRequestCreateData data;

  /**
   * The context is used only once, to pick the device type at construction.
   */
  public AgentRequestCreate(final Context context, final String partner, final String uid,
                            final int usecaseId, final int productId, final String reference, String caseId) {
    this.data = new AgentRequestCreateData(context, partner, uid, usecaseId, productId, reference, caseId);
  }

  public static class AgentRequestCreateData {

    /**
     * Always "attendee_request" so the server treats this as a new request.
     */
    @Json(name = "status")
    public String status = "attendee_request";

    @Json(name = "clientMode")
    public String clientMode = "mobileApp";

    @Json(name = "os")
    public String os = "android";

    @Json(name = "partner")
    public String partner;

    @Json(name = "uid")
    public String uid;

    @Json(name = "usecase")
    public int usecaseId;

    @Json(name = "product")
    public int productId;

    @Json(name = "reference")
    public String reference;

    @Json(name = "case")
    public String caseId;

    // Device agent request is sent from. It is either "tablet" or "mobile".
    @Json(name = "device")
    public String device;

    public AgentRequestCreateData(final Context context, final String partner, final String uid,
                                  final int usecaseId, final int productId, final String reference, String caseId) {
      this.partner = partner;
      this.uid = uid;
      this.usecaseId = usecaseId;
      this.productId = productId;
      this.reference = reference;
      this.caseId = caseId;
      // If smallest width of the configuration is at least 600dp, run on a tablet, else - run on a phone
      Configuration configuration = context.getResources().getConfiguration();
      // Worked example: smallestScreenWidthDp 600 gives "tablet", 599 gives "mobile". The value is
      // fixed at construction and not updated on rotation.
      device = (configuration.smallestScreenWidthDp >= 600) ? "tablet" : "mobile";
    }

  }
}
