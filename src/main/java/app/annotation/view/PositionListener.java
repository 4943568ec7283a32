/*
 * Callback interface handing one annotation position to its implementer.
 */
package app.annotation.view;

import app.annotation3.AnnotationPosition;

public interface PositionListener {
    void onPosition(AnnotationPosition position);
}
