/*
 * Builds the client description that is serialized to JSON. It takes the use case id and product
 * from the builder's use case, the device class from the screen, the name and session id from the
 * current user, and the pincode and guest name from the builder. isMobile and clientMode are fixed
 * values that every instance carries.
 */
package app.remote.session;

import android.content.Context;

import com.lanmezo.universal.agent.Usecase;
import com.squareup.moshi.Json;

import app.call2.User;

import usecase.ReferenceConfig.Product;

import app.session.state.JsonMapper;

import app.session.state.UsecaseBuilder;

import net.midanex.sdk.Rtcc;

public final class ClientInfo {
  @Json(name = "product")
  private final Integer product;
  @Json(name = "usecase")
  private final String usecaseId;
  @Json(name = "caseAttendee")
  private final String caseReportId;
  @Json(name = "isMobile")
  private final boolean isMobile = true;
  @Json(name = "clientMode")
  private final String clientMode = "mobileApp";
  @Json(name = "os")
  private final String os;
  @Json(name = "displayname")
  private final String displayName;
  @Json(name = "ip")
  private final String ip;
  @Json(name = "sixDigits")
  private final String pincode;

  public ClientInfo(Context context, UsecaseBuilder builder) {
    final Usecase usecase = builder.usecase;
    usecaseId = usecase.id;
    Product product = usecase.options;
    // A use case without options leaves product null instead of failing.
    this.product = product != null ? product.id : null;
    // Devices with a smallest width of 600dp or more are reported as tablets
    int screenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
    // For example, a smallestScreenWidthDp of 600 gives "apad" and 411 gives "aphone".
    os = screenWidthDp >= 600 ? "apad" : "aphone";
    final User user = Rtcc.instance().user();
    // With no current user, both displayName and ip stay null.
    displayName = user != null ? user.displayName : null;
    // The ip key is filled from the user's sessionId, not from a network address.
    ip = user != null ? user.sessionId : null;
    pincode = builder.state.pincode;
    // The caseAttendee key carries the builder's guest name.
    caseReportId = builder.getGuestName();
  }

  public String toJson() {
    return JsonMapper.toJson(ClientInfo.class, this);
  }
}
