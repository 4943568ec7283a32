/*
 * Stand-in for the absent USB (UVC) camera library com.lanmezo.uvc: a plain device registry with
 * only the members the app calls. No USB device is ever attached here.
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
}
