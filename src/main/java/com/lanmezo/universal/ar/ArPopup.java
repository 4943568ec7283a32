/*
 * Provides four shared popup payloads, one per Type, each serialized by toJson() as an object with
 * a single "type" field. With a private constructor, callers choose a constant rather than
 * building one.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;
import app.session.state.JsonMapper;

@Keep
public final class ArPopup {

    public enum Type {
        @Json(name = "install")       INSTALL,
        @Json(name = "update")        UPDATE,
        @Json(name = "success")       SUCCESS,
        @Json(name = "cancel")        CANCEL
    }

    public static final ArPopup INSTALL = new ArPopup(Type.INSTALL);
    public static final ArPopup UPDATE = new ArPopup(Type.UPDATE);
    public static final ArPopup SUCCESS = new ArPopup(Type.SUCCESS);
    public static final ArPopup CANCEL = new ArPopup(Type.CANCEL);

    @Json(name = "type")
    private final Type type;

    private ArPopup(Type type) {
        this.type = type;
    }

    /**
     * Enum values use their Json names, so UPDATE gives the type "update".
     */
    public String toJson() {
        return JsonMapper.toJson(ArPopup.class, this);
    }
}
