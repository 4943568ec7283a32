/*
 * Annotation callbacks: show, hide, dismiss and drawing-mode changes carry an anchor that
 * implementations compare with the one set by setAnchor.
 */
package app.support;

import android.view.View;

import app.annotation.AnnotationView;

public interface AnnotationController {

	void onHide(Object anchor);

	void onDismiss(Object anchor);

	boolean onTouch(AnnotationView.TouchEvent event, View touchArea);

	void onShow(Object anchor, View hostView);

	void onStart();

	void setAnchor(Object anchor);

	void onModeChange(Object anchor, AnnotationView.DrawingMode mode);
}
