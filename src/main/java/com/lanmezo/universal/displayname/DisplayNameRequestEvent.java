/*
 * Event wrapper carrying a ConsentGroup as the display name request.
 */
package com.lanmezo.universal.displayname;

import e.a.e.model.ConsentGroup;

public class DisplayNameRequestEvent {
    public final ConsentGroup request;

    public DisplayNameRequestEvent(ConsentGroup request) {
        this.request = request;
    }
}
