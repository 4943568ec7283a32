package com.lanmezo.universal.consent;

import e.a.e.consent.Consent2;

/**
 * Bus event carrying a consent request.
 */
public class ConsentRequestEvent {
    public final Consent2 request;

    public ConsentRequestEvent(Consent2 request) {
        this.request = request;
    }
}
