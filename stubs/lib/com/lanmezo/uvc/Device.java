/*
 * Stand-in for the absent USB (UVC) camera library com.lanmezo.uvc: one USB camera device with
 * only the members the app calls. The host plugs it in (DeviceManager.attach) and answers the
 * permission request as the user would (DeviceManager.answerPermission); once allowed, the camera
 * is open (connected).
 */
package com.lanmezo.uvc;

public class Device {

    private final Camera camera = new Camera();
    private volatile boolean connected;
    private volatile boolean permission;
    private volatile boolean permissionRequested;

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
     * Asks the user for access; the answer comes to the device listeners (see
     * DeviceManager.answerPermission).
     */
    public void requestPermission() {
        permissionRequested = true;
    }

    /**
     * Whether the app asked for access to this device (host side).
     */
    public boolean isPermissionRequested() {
        return permissionRequested;
    }

    void setPermission(boolean granted) {
        permission = granted;
        connected = granted;
    }

    void setDetached() {
        connected = false;
    }
}
