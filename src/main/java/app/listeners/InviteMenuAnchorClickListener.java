package app.listeners;

import android.view.View;

import io.xoi.visionlive.InviteActivity;

import j.b.i.n0;

public class InviteMenuAnchorClickListener implements View.OnClickListener {

    public final InviteActivity activity;

    public final n0 menuPopupHelper;

    public InviteMenuAnchorClickListener(InviteActivity activity, n0 menuPopupHelper) {
        this.activity = activity;
        this.menuPopupHelper = menuPopupHelper;
    }

    @Override
    public void onClick(final View v) {
        // The anchor is marked activated before the menu is shown.
        activity.menuAnchor.setActivated(true);

        // If the popup cannot be shown for lack of an anchor, this throws instead of failing
        // silently.
        if (!menuPopupHelper.c.g()) {
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
    }
}
