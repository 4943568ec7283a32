package app.coordinator;

/**
 * A coordinator that is also a Gate lets its chain proceed while the gate is open, even when
 * the coordinators attached to it cannot proceed.
 */
public interface Gate {
    /**
     * Whether the gate currently allows passage.
     */
    boolean isOpen();
}
