/*
 * Lookup tables indexed by enum ordinal that give the switch case labels for BaseRtccStep. Entries
 * left at 0 send that ordinal to default. Calling values() initialises each enum first.
 */
package app.call.step;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

/**
 * Maps enum ordinals to the case labels used by the switches of {@link BaseRtccStep}.
 */
public class BaseRtccStepSwitchMaps {
  public static final int[] CALL_STATUS;
  public static final int[] REQUEST_TYPE;

  static {
    Call.CallStatus.values();
    CALL_STATUS = new int[5];
    try {
      CALL_STATUS[1] = 1;
    } catch (NoSuchFieldError e) {
    }
    RequestEvent.RequestType.values();
    REQUEST_TYPE = new int[5];
    try {
      REQUEST_TYPE[3] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      REQUEST_TYPE[4] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      REQUEST_TYPE[0] = 3;
    } catch (NoSuchFieldError e) {
    }
  }
}
