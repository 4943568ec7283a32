/*
 * No-op shutter callback passed as the first argument of Camera.takePicture.
 */
package com.lanmezo.universal.internal.view;

import android.hardware.Camera;

public class EmptyShutterCallback implements Camera.ShutterCallback {
    @Override
    public void onShutter() {

    }
}
