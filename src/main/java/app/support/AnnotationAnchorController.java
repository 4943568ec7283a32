/*
 * Forwards annotation events to one AnnotationView, but only for events whose anchor equals the
 * one last given to setAnchor. Objects.equals is used for that match, so while no anchor is set,
 * events carrying a null anchor still match. Attendees cannot draw: onStart skips the reset for
 * them, and their touches are rejected.
 */
package app.support;

import android.view.View;

import app.annotation.AnnotationView;
import app.call.AppContext;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;

import java.util.Objects;

public final class AnnotationAnchorController implements AnnotationController {

	public final AnnotationView controller;
	public final SessionState sessionConfig;
	/**
	 * Null until setAnchor is called, and replaced on each call.
	 */
	public Object anchor;

	public AnnotationAnchorController(AnnotationView advancedAnnotationsAPI, SessionState sessionConfig) {
		this.controller = advancedAnnotationsAPI;
		this.sessionConfig = sessionConfig;
	}

	@Override
	public void onStart() {
		if (sessionConfig.role != UsecaseBuilder.Role.ATTENDEE) {
			controller.reset();
		}
	}

	@Override
	public void onHide(Object anchor) {
		if (Objects.equals(this.anchor, anchor)) {
			controller.disableTouches();
		}
	}

	@Override
	public boolean onTouch(AnnotationView.TouchEvent event, View touchArea) {
		// Short-circuits, so for an attendee handleTouch is never called and false is returned.
		return sessionConfig.role != UsecaseBuilder.Role.ATTENDEE && controller.handleTouch(event, touchArea);
	}

	@Override
	public void onShow(Object anchor, View hostView) {
		if (Objects.equals(this.anchor, anchor)) {
			AppContext.addView(controller.getContainer(), hostView);
		}
	}

	@Override
	public void setAnchor(Object anchor) {
		this.anchor = anchor;
	}

	@Override
	public void onModeChange(Object anchor, AnnotationView.DrawingMode mode) {
		if (Objects.equals(this.anchor, anchor)) {
			controller.setDrawingMode(mode);
		}
	}

	@Override
	public void onDismiss(Object anchor) {
		if (Objects.equals(this.anchor, anchor)) {
			controller.enableTouches();
		}
	}
}
