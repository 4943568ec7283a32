/*
 * JSON shape of a calls resource: an id, a type the constructor fixes to "calls", and attributes
 * holding pincode, suffix, uid, call state and next action.
 */
package com.lanmezo.universal.guest;

import com.squareup.moshi.Json;

public class Calls {
    public enum State {
        @Json(name = "connected") CONNECTED;
    }

    public enum Action {
        @Json(name = "wait") WAIT,
        @Json(name = "call") CALL,
    }

    @Json(name = "id") public String id;
    @Json(name = "type") public final String type;
    @Json(name = "attributes") public final CallAttributes attributes;

    /**
     * id is not set here and stays null until assigned.
     */
    public Calls(CallAttributes attributes) {
        this.type = "calls";
        this.attributes = attributes;
    }

    public static class CallAttributes {
        @Json(name = "suffix") public String suffix;
        @Json(name = "pincode") public String pincode;
        @Json(name = "state") public State state;
        @Json(name = "next-action") public Action nextAction;
        @Json(name = "uid") public String uid;
    }
}
