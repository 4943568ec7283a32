/*
 * Event wrapper carrying a consent request in its public field.
 */
package com.lanmezo.universal.consent;

import app.sdk.call.consent.Consent;

public class ConsentRequestEvent {
    public final Consent request;

    public ConsentRequestEvent(Consent request) {
        this.request = request;
    }
}
