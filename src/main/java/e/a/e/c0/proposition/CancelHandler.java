package e.a.e.c0.proposition;

import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;

/**
 * Handle the callback from the cancel method in
 * proposition client
 *
 */
public class CancelHandler implements PropositionClient.CancelCallback {
    /**
     * Holds the dialog so the response callback can reset its pending call and close it.
     */
    public final PropositionDialogFragment fragment;

    public CancelHandler(PropositionDialogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Resets pendingAccept, the field CancelClickListener fills with the cancel call.
     */
    public final void clear(){
        fragment.pendingAccept = null;
    }
}
