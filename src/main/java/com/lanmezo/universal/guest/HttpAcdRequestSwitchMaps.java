/*
 * Builds, once at class load, a lookup from each HttpAcdRequest.Status ordinal to a small case
 * number, so a switch can branch on the status.
 */
package com.lanmezo.universal.guest;

/**
 * Maps {@link HttpAcdRequest.Status} ordinals to the case labels used by the switch of
 * {@code app.call.step.ExternalAcdStep}.
 */
public class HttpAcdRequestSwitchMaps {
  /**
   * Indexed by ordinal: the statuses of a request that still waits for an agent get 1 to 3; any
   * other status is left at 0 and takes the default branch.
   */
  public static final int[] STATUS;

  static {
    STATUS = new int[HttpAcdRequest.Status.values().length];
    // A constant missing from the enum at run time throws NoSuchFieldError, which is caught, so
    // its slot stays 0.
    try {
      STATUS[HttpAcdRequest.Status.ATTENDEE_REQUEST.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      STATUS[HttpAcdRequest.Status.AGENT_UNAVAILABLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      STATUS[HttpAcdRequest.Status.WAITING_TIME.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
  }
}
