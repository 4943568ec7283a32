package com.lanmezo.universal.consent;

import e.a.e.consent.Consent2;

/**
 * Bus event carrying a consent result.
 */
public class ConsentResultEvent {
    public final Consent2 result;

    public ConsentResultEvent(Consent2 result) {
        this.result = result;
    }
}
