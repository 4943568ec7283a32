/*
 * Stand-in for the absent USB (UVC) camera library com.lanmezo.uvc: one USB camera device with
 * only the members the app calls.
 */
package com.lanmezo.uvc;

public class Device {

    private final Camera camera = new Camera();
    private boolean connected;
    private boolean permission;

    public boolean isConnected() {
        return connected;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean hasPermission() {
        return permission;
    }

    /**
     * Nothing can grant USB access here, so the permission stays as it is.
     */
    public void requestPermission() {
    }
}
