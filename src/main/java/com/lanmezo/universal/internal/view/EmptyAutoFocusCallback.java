/*
 * No-op autofocus callback that onRequestFocus hands to Camera.autoFocus, discarding the result.
 */
package com.lanmezo.universal.internal.view;

import android.hardware.Camera;

public class EmptyAutoFocusCallback implements Camera.AutoFocusCallback {
    @Override
    public void onAutoFocus(boolean success, Camera camera) {

    }
}
