/*
 * Event class with no state, so receivers act on its type alone.
 */
package com.lanmezo.universal.displayname;

import e.a.e.model.ConsentGroup;

public class DisplayNameResultEvent {
    public DisplayNameResultEvent(ConsentGroup consentGroup) {
    }
}
