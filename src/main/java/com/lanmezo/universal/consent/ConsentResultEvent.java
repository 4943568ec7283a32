/*
 * Event wrapper carrying a consent result in its public field.
 */
package com.lanmezo.universal.consent;

import app.sdk.call.consent.Consent;

public class ConsentResultEvent {
    public final Consent result;

    public ConsentResultEvent(Consent result) {
        this.result = result;
    }
}
