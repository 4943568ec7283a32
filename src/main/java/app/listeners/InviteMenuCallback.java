package app.listeners;

import androidx.appcompat.widget.PopupMenu;

import io.xoi.visionlive.InviteActivity;

/**
 * Holds the invite activity for the dismiss callback of the use case menu.
 */
public class InviteMenuCallback implements PopupMenu.OnDismissListener {

    public final InviteActivity activity;

    public InviteMenuCallback(InviteActivity activity) {
        this.activity = activity;
    }

    /**
     * The anchor was marked activated when the menu opened; closing the menu clears it.
     */
    @Override
    public void onDismiss(PopupMenu menu) {
        activity.menuAnchor.setActivated(false);
    }
}
