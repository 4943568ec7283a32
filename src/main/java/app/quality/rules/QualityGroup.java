/*
 * Holds the four checks of the quality test, together with the Status scale they are graded on.
 * UNDEFINED is the grade of a check with nothing to judge.
 */
package app.quality.rules;

/**
 * The four families of the quality test.
 */
public class QualityGroup {

    public enum Status {
        SUCCESS,
        WARNING,
        FAILURE,
        UNDEFINED
    }

    /**
     * Final and set only by the constructor, so a group keeps the same four checks for its
     * lifetime.
     */
    public final QualityCheck hardware;
    public final QualityCheck camera;
    public final QualityCheck network;
    public final QualityCheck call;

    public QualityGroup(QualityCheck hardware, QualityCheck camera, QualityCheck network, QualityCheck call) {
        this.hardware = hardware;
        this.camera = camera;
        this.network = network;
        this.call = call;
    }
}
