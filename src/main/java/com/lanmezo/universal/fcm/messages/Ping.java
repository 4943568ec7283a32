/*
 * Ping message with a title and text; getTitle falls back to a fixed title when none was sent.
 */
package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

public class Ping {
    @Json(name = "title") private String title;
    @Json(name = "text") private String text;

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title == null ? "🔥 Firebase Cloud Messaging" : title;
    }
}
