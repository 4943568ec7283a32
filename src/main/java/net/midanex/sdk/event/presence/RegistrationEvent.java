/*
 * Presence event, not tied to any call or meeting point, reporting a User.RegistrationState
 * together with an int roster length; both are final.
 */
package net.midanex.sdk.event.presence;

import static e.b.a.util.StringUtils.appendIntChar;
import static e.b.a.util.StringUtils.newBuilder;

import app.call2.User;

@SuppressWarnings({ "WeakerAccess", "unused", "SameParameterValue" })
public final class RegistrationEvent {

    public final User.RegistrationState status;
    public final int rosterLength;

    @SuppressWarnings("SameParameterValue")
    public RegistrationEvent(final User.RegistrationState status, final int rosterLength) {
        this.status = status;
        this.rosterLength = rosterLength;
    }

    @Override
    public String toString() {
        // No range check is made on rosterLength; whatever int was passed is handed on for
        // printing.
        return appendIntChar(newBuilder("RegistrationEvent{status=").append(status).append(", rosterLength="),
                rosterLength, '}');
    }

}
