/*
 * Message body carrying only an id, read through getId.
 */
package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

public class Code$Created {
    @Json(name = "id") private String id;

    public String getId() {
        return id;
    }
}
