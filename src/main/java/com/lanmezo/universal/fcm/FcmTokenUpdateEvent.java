package com.lanmezo.universal.fcm;

public class FcmTokenUpdateEvent {
    /**
     * @param token FCM token
     */
    public FcmTokenUpdateEvent(String token) {
    }
}
