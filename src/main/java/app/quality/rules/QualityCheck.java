/*
 * Base type for one family of the quality test. A subclass reports a graded status, and the shared
 * state field tells whether its measured values can be read.
 */
package app.quality.rules;

/**
 * One item of the quality test. Its status is graded only once the item has been measured.
 */
public abstract class QualityCheck {

    public enum State {
        IDLE,
        READY,
        FAILED
    }

    /**
     * IDLE until measured, READY when the values are in, FAILED when the measure threw.
     */
    public State state = State.IDLE;

    public abstract QualityGroup.Status status();
}
