/*
 * Opens the use-case popup menu and marks its anchor view activated while the menu is showing.
 */
package app.listeners;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import io.xoi.visionlive.InviteActivity;

public class InviteMenuAnchorClickListener implements View.OnClickListener {

    public final InviteActivity activity;

    public final PopupMenu menuPopupHelper;

    public InviteMenuAnchorClickListener(InviteActivity activity, PopupMenu menuPopupHelper) {
        this.activity = activity;
        this.menuPopupHelper = menuPopupHelper;
    }

    @Override
    public void onClick(final View v) {
        // Activated before showing; the popup's dismiss listener resets it, giving the anchor a
        // selected look only while the menu is open.
        activity.menuAnchor.setActivated(true);

        menuPopupHelper.show();
    }
}
