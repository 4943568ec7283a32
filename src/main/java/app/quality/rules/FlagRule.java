/*
 * Turns flags into a status. When READY, enabled gives SUCCESS whatever degraded holds; otherwise
 * degraded gives WARNING, and neither gives FAILURE.
 */
package app.quality.rules;

import java.util.List;

public class FlagRule extends QualityCheck {
    public boolean enabled;
    public boolean locked;
    public boolean pending;
    public boolean degraded;
    public double ratio;

    /**
     * A null list yields false instead of throwing.
     */
    public static boolean contains(List<String> list, String value) {
        return list != null && list.contains(value);
    }

    @Override
    public QualityGroup.Status status() {
        switch (state) {
            case READY:
                return enabled ? QualityGroup.Status.SUCCESS : degraded ? QualityGroup.Status.WARNING : QualityGroup.Status.FAILURE;
            case FAILED:
                return QualityGroup.Status.FAILURE;
            default:
                return QualityGroup.Status.UNDEFINED;
        }
    }
}
