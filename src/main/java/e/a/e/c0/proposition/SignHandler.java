package e.a.e.c0.proposition;

import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;

/**
 * Handle call back from POST request to upload image.
 */

public class SignHandler implements PropositionClient.SignCallback {
    /**
     * Holds the dialog whose pending upload is reset when the upload ends.
     */
    public final PropositionDialogFragment fragment;

    public SignHandler(PropositionDialogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Clear the sign callback
     */
    public final void clear(){
        // Resets pendingDeny, the field SignClickListener fills with the upload call.
        fragment.pendingDeny = null;
    }
}
