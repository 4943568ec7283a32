/*
 * Starts the phone-number contact picker for the invite screen, or asks for contact permission
 * first.
 */
package app.listeners;

import android.view.View;

import io.xoi.visionlive.InviteActivity;

public class InviteSmsClickListener implements View.OnClickListener {

    public final InviteActivity activity;

    public InviteSmsClickListener(InviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Code 1 selects the phone picker (result 1001) or the permission request 2001.
        ContactPicker.pickContact(activity, 1);
    }
}
