/*
 * Carries one permission request's outcome on the Rtcc bus. The three arrays are parallel, so
 * index i of each describes the same permission, and they are stored as given without copying.
 * toString prints the array contents rather than the array identities.
 */
package com.lanmezo.universal.permission;

import java.util.Arrays;

/**
 * Message for UI to know about the permissions result
 */
public class PermissionsEvent {

	public final String[] permissions;
	public final int[] grantResults;
	public final boolean[] shouldShowRationales;
	public final boolean neverAskAgain;

	public PermissionsEvent(String[] permissions, int[] grantResults, boolean[] shouldShowRationales, boolean neverAskAgain) {
		this.permissions = permissions;
		this.grantResults = grantResults;
		this.shouldShowRationales = shouldShowRationales;
		this.neverAskAgain = neverAskAgain;
	}

	@Override
	public String toString() {
		return "PermissionsEvent" + "{" +
				"permissions=" + Arrays.toString(permissions) +
				", grantResults=" + Arrays.toString(grantResults) +
				", shouldShowRationales=" + Arrays.toString(shouldShowRationales) +
				", neverAskAgain=" + neverAskAgain +
				'}';
	}
}
