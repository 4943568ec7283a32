/*
 * Message body holding one id string, exposed through getId.
 */
package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

public class Code$Resent {
    @Json(name = "id") private String id;

    public String getId() {
        return id;
    }
}
