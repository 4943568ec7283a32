/*
 * No-op picture callback passed as the raw-data argument of Camera.takePicture calls.
 */
package com.lanmezo.universal.internal.view;

import android.hardware.Camera;

public class EmptyPictureCallback implements Camera.PictureCallback {

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

    }
}
