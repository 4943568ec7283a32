/*
 * Callback interface handing one annotation rotation to its implementer.
 */
package app.annotation.view;

import app.annotation3.AnnotationRotation;

public interface RotationListener {
    void onRotation(AnnotationRotation rotation);
}
