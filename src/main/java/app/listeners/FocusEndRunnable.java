/*
 * A Runnable that focuses an EditText and puts the cursor after its last character.
 */
package app.listeners;

import android.widget.EditText;

import io.xoi.visionlive.InviteActivity;

public class FocusEndRunnable implements Runnable {

    public final EditText editText;

    public FocusEndRunnable(InviteActivity activity, EditText editText) {
        this.editText = editText;
    }

    @Override
    public void run() {
        editText.requestFocus();
        // The selection is taken from the current text length at run time, not at construction.
        editText.setSelection(editText.getText().length());
    }
}
