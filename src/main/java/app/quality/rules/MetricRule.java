/*
 * Grades stream bandwidth, memory and frame rate when the inherited state is READY. Each sub-check
 * yields only SUCCESS or WARNING, and a single WARNING makes the whole result WARNING, so READY
 * never produces FAILURE here.
 */
package app.quality.rules;

public class MetricRule extends QualityCheck {

    public long bandwidth;
    public int streamCount;
    public long memoryBytes;
    public int frameRate;

    @Override
    public QualityGroup.Status status() {
        switch (state) {
            case READY:
                QualityGroup.Status bandwidthResult = checkBandwidth();
                QualityGroup.Status memoryResult = checkMemory();
                QualityGroup.Status frameRateResult = checkFrameRate();
                if (bandwidthResult == QualityGroup.Status.SUCCESS && memoryResult == QualityGroup.Status.SUCCESS && frameRateResult == QualityGroup.Status.SUCCESS) {
                    return QualityGroup.Status.SUCCESS;
                }
                return QualityGroup.Status.WARNING;
            case FAILED:
                return QualityGroup.Status.FAILURE;
            default:
                return QualityGroup.Status.UNDEFINED;
        }
    }
    
    public QualityGroup.Status checkFrameRate() {
        return frameRate >= 15 ? QualityGroup.Status.SUCCESS : QualityGroup.Status.WARNING;
    }

    /**
     * There are two tiers. Four or more streams need at least 1,000,000, and two or three streams
     * need 1,300,000. For example, 3 streams at 1,200,000 warn while 2 streams at 1,300,000 pass,
     * and fewer than two streams always warn.
     */
    public QualityGroup.Status checkBandwidth() {
        if (streamCount >= 4 && bandwidth >= 1000000) {
            return QualityGroup.Status.SUCCESS;
        }
        if (streamCount >= 2 && bandwidth >= 1300000) {
            return QualityGroup.Status.SUCCESS;
        }
        return QualityGroup.Status.WARNING;
    }

    public QualityGroup.Status checkMemory() {
        // The threshold is 1024³ = 1,073,741,824 bytes, computed in long so it cannot overflow
        // int.
        return memoryBytes >= 1024L * 1024L * 1024L ? QualityGroup.Status.SUCCESS : QualityGroup.Status.WARNING;
    }
}
