/*
 * Adds one hook to DialogFragment's attach step, without changing how the dialog is shown.
 */
package app.call.sharing;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the call dialogs: hands the host context to {@link #onAttachToContext(Context)} when the
 * dialog is attached, so a dialog can take its listener from the host.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hook runs after super.onAttach, so the fragment is already attached to the context
        // it receives.
        onAttachToContext(context);
    }

    /**
     * Called once the dialog is attached to its host; does nothing by default.
     */
    public void onAttachToContext(Context context) {
    }
}
