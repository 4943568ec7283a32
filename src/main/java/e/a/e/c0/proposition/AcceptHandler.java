package e.a.e.c0.proposition;

import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;

/**
 * A wrapper class for handling the accept callback
 * this class won't do anything to the ui thread, just
 * set up the status or state of the event.
 *
 *
 */

public class AcceptHandler implements PropositionClient.AcceptCallback {
    /**
     * Holds the dialog whose pending accept call is reset once the server answers or the request
     * fails.
     */
    public final PropositionDialogFragment fragment;

    public AcceptHandler(PropositionDialogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * set up this fragment pending confirm to null
     */
    public final void clear(){
        // Resets the field AcceptClickListener fills, so refreshState no longer sees an accept in
        // flight.
        fragment.pendingConfirm = null;
    }
}
