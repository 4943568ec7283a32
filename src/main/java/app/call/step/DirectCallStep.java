/*
 * Asks a remote peer at a given address for a direct call by sending a data-channel request that
 * carries this client's info as JSON. An out-of-band decline payload logs and cancels the step,
 * while an accept payload changes nothing. The call itself goes ahead when a status event reports
 * RINGING, and the step then accepts that call.
 */
package app.call.step;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Arrays;

import app.call.Universal;
import app.eventbus.Subscribe;
import app.remote.session.ClientInfo;
import app.session.state.UsecaseBuilder;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;

public class DirectCallStep extends CallStep {

    public final String address;
    /**
     * Each marker is compared byte for byte against the whole out-of-band payload with
     * Arrays.equals, so a payload with any extra bytes matches neither marker and is ignored.
     */
    public static final byte[] ACCEPT_MARKER = "@DIRECT_ACCEPT@".getBytes();
    public static final byte[] DECLINE_MARKER = "@DIRECT_DECLINE@".getBytes();

    public DirectCallStep(@NonNull UsecaseBuilder session, @NonNull String address) {
        super(session);
        this.address = address;
    }

    @Override
    public void begin() {
        Log.d("DirectCallStep", "execute() called");
        // The request is the fixed prefix followed directly by the client-info JSON, with no
        // separator between them.
        final String str = "@DIRECT_REQUEST@" + new ClientInfo(Universal.instance.appContext, session).toJson();
        sendDataChannelMessage(address, str);
    }

    @Override
    public void onUnhandledOutOfBand(@NonNull final DataChannelOutOfBandEvent event) {
        final byte[] bytes = event.payload;
        if (Arrays.equals(bytes, ACCEPT_MARKER)) {
            // An accept needs no handling here.
        } else if (Arrays.equals(bytes, DECLINE_MARKER)) {
            Universal.LOG.info("Remote user declined direct call");
            cancel();
        }
    }

    @Subscribe
    @Override
    public void onCallStatusEvent(StatusEvent event) {
        super.onCallStatusEvent(event);
        switch (event.status) {
            // Any call that reaches RINGING while this step listens is accepted, not only one
            // from the requested address.
            case RINGING:
                acceptCall(event.call);
                break;
        }
    }

}
