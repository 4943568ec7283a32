package com.lanmezo.universal.internal.ui;

import app.call.sharing.PermissionRequestDialog;

import app.call2.VideoModule;

/** Starts the video module once the permission request is accepted */
public class CallListener implements PermissionRequestDialog.PermissionRequestListener {

	private final VideoModule videoModule;

	/**
	 * Holds the module that will be started only if the user accepts the permission request.
	 */
	public CallListener(VideoModule videoModule) {
		this.videoModule = videoModule;
	}

	@Override
	public void onDeny() {
		// If the user denies the request, do nothing
	}

	/**
	 * Called when the user grants the request; each call starts the video module again.
	 */
	@Override
	public void onAccept() {
		// If the user accepts the request, we start the video module
		videoModule.start();
	}
}
