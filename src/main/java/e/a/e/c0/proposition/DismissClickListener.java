/*
 * On tap, only erases what was drawn in the fragment's signature view; no request is sent and the
 * dialog stays open.
 */
package e.a.e.c0.proposition;

import android.view.View;

import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;

/**
 * Clears the signature drawn in the proposition dialog.
 */
public class DismissClickListener implements View.OnClickListener {

    public final PropositionDialogFragment fragment;

    public DismissClickListener(PropositionDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.signatureView.clear();
    }
}
