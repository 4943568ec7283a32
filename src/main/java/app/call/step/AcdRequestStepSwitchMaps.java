package app.call.step;

import net.midanex.sdk.Rtcc;

import app.call2.User;

/**
 * Maps enum ordinals to the case labels used by the switches of {@link AcdRequestStep}.
 */
public class AcdRequestStepSwitchMaps {
  public static final int[] REGISTRATION_STATE;
  public static final int[] RTCC_STATUS;

  static {
    User.RegistrationState.values();
    // Indexed by ordinal; an entry left at 0 takes the default branch.
    REGISTRATION_STATE = new int[2];
    try {
      REGISTRATION_STATE[0] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      REGISTRATION_STATE[1] = 2;
    } catch (NoSuchFieldError e) {
    }
    Rtcc.Status.values();
    RTCC_STATUS = new int[5];
    // Status ordinal 2 tries to start and ordinal 3 defers the start.
    try {
      RTCC_STATUS[2] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      RTCC_STATUS[3] = 2;
    } catch (NoSuchFieldError e) {
    }
  }
}
