/*
 * Stand-in for the absent USB (UVC) camera library com.lanmezo.uvc: the device event callbacks
 * the app implements.
 */
package com.lanmezo.uvc;

public interface DeviceListener {

    void onDeviceAttached(Device device);

    void onDeviceDetached(Device device);

    void onDevicePermissionGranted(Device device);

    void onDevicePermissionDenied(Device device);
}
