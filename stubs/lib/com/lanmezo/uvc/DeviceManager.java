/*
 * Stand-in for the absent USB (UVC) camera library com.lanmezo.uvc: a plain device registry with
 * only the members the app calls. The host plugs a device in and out (attach, detach) and answers
 * its permission request as the user would (answerPermission); the listeners hear of each.
 */
package com.lanmezo.uvc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManager {

    private static DeviceManager instance;

    private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
    private Device device;

    private DeviceManager() {
    }

    public static synchronized DeviceManager instance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public void addDeviceListener(DeviceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDeviceListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * The attached camera, or null when none is plugged in.
     */
    public Device getDevice() {
        return device;
    }

    /**
     * A USB camera is plugged in (host side).
     */
    public void attach(Device device) {
        this.device = device;
        for (DeviceListener listener : listeners) {
            listener.onDeviceAttached(device);
        }
    }

    /**
     * The camera is unplugged (host side).
     */
    public void detach(Device device) {
        if (this.device == device) {
            this.device = null;
        }
        device.setDetached();
        for (DeviceListener listener : listeners) {
            listener.onDeviceDetached(device);
        }
    }

    /**
     * The user's answer to the app's permission request (host side); an allowed camera opens.
     */
    public void answerPermission(Device device, boolean granted) {
        device.setPermission(granted);
        for (DeviceListener listener : listeners) {
            if (granted) {
                listener.onDevicePermissionGranted(device);
            } else {
                listener.onDevicePermissionDenied(device);
            }
        }
    }
}
