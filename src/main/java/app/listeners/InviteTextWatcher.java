/*
 * Re-checks whether the invite can be sent whenever watched text changes.
 */
package app.listeners;

import android.text.Editable;

import io.xoi.visionlive.InviteActivity;

public class InviteTextWatcher extends SimpleTextWatcher {

    public final InviteActivity activity;

    public InviteTextWatcher(InviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Called after every edit, so the enabled state follows the text as it is typed.
        activity.updateSendEnabled();
    }
}
