/*
 * Turns a Step.State into a fixed case number by indexing this array with its ordinal; slots start
 * at 0, which matches no case.
 */
package com.lanmezo.universal.scenario;

/**
 * Maps {@link Step.State} ordinals to the case labels used by the switch of
 * {@link app.scenario.ScenarioRunnable}.
 */
public class StepSwitchMap {
  /**
   * Indexed by ordinal: IDLE is 1, ACTIVE 2, SUCCESS 3 and FAILURE 4.
   */
  public static final int[] stepStateOrdinals;

  static {
    stepStateOrdinals = new int[Step.State.values().length];
    // Each catch stops a missing Step.State constant from failing the class initialisation; its
    // slot just stays 0.
    try {
      stepStateOrdinals[Step.State.IDLE.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      stepStateOrdinals[Step.State.ACTIVE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      stepStateOrdinals[Step.State.SUCCESS.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      stepStateOrdinals[Step.State.FAILURE.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
  }
}
