package app.annotation.view;

import app.external.api.ApiException;
import app.annotation2.AnnotationColor;

/**
 * Callback for a chosen colour; implementations may throw ApiException to the caller.
 */
public interface CommandListener {
    void onCommand(AnnotationColor color) throws ApiException;
}
