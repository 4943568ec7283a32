/*
 * Starts the email contact picker for the invite screen, or asks for contact permission first.
 */
package app.listeners;

import android.view.View;

import io.xoi.visionlive.InviteActivity;

public class InviteEmailClickListener implements View.OnClickListener {

    public final InviteActivity activity;

    public InviteEmailClickListener(InviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Code 2 selects the email picker (result 1002) or the permission request 2002.
        ContactPicker.pickContact(activity, 2);
    }
}
