/*
 * Callback interface told when an annotation's position has changed.
 */
package app.annotation.view;

import app.annotation3.AnnotationPosition;

public interface PositionChangeListener {
    void onPositionChanged(AnnotationPosition position);
}
