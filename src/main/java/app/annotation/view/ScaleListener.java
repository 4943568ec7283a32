/*
 * Callback interface handing one annotation scale to its implementer.
 */
package app.annotation.view;

import app.annotation3.AnnotationScale;

public interface ScaleListener {
    void onScale(AnnotationScale scale);
}
