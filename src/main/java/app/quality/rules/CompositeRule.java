/*
 * Combines the four child checks held in a QualityGroup into one status, but only while this
 * rule's own inherited state is READY. FAILURE from any child takes precedence over WARNING, and
 * WARNING takes precedence over SUCCESS.
 */
package app.quality.rules;

public class CompositeRule extends QualityCheck {

    public String label;
    /**
     * Supplies the hardware, camera, network and call checks that aggregate reads. It is fixed at
     * construction, and it and all four of those members must be non-null, or aggregate throws.
     */
    public final QualityGroup checks;

    public CompositeRule(QualityGroup checks) {
        this.checks = checks;
    }

    @Override
    public QualityGroup.Status status() {
        switch (state) {
            case READY:
                return aggregate();
            case FAILED:
                return QualityGroup.Status.FAILURE;
            default:
                return QualityGroup.Status.UNDEFINED;
        }
    }

    public QualityGroup.Status aggregate() {
        QualityGroup.Status hardwareStatus = checks.hardware.status();
        QualityGroup.Status cameraStatus = checks.camera.status();
        QualityGroup.Status networkStatus = checks.network.status();
        QualityGroup.Status callStatus = checks.call.status();

        // All four statuses are fetched before any comparison, so every child's status() runs even
        // when an earlier one has already failed.
        if (hardwareStatus == QualityGroup.Status.FAILURE || cameraStatus == QualityGroup.Status.FAILURE || networkStatus == QualityGroup.Status.FAILURE || callStatus == QualityGroup.Status.FAILURE) {
            return QualityGroup.Status.FAILURE;
        }
        if (hardwareStatus == QualityGroup.Status.WARNING || cameraStatus == QualityGroup.Status.WARNING || networkStatus == QualityGroup.Status.WARNING || callStatus == QualityGroup.Status.WARNING) {
            return QualityGroup.Status.WARNING;
        }
        return QualityGroup.Status.SUCCESS;
    }
}
