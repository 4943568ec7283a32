/*
 * Single-method callback, so a lambda can take the new mode.
 */
package app.call2.callbacks;

import app.annotation.AnnotationView;

/**
 * Told when the remote party switches the call between driven and standalone mode.
 */
public interface ModeListener {
    void update(AnnotationView.Capability mode);
}
