package app.listeners;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.lanmezo.universal.agent.Usecase;

import io.xoi.visionlive.InviteActivity;

import java.util.List;

/**
 * Holds the invite activity and the list shown by the use case menu; the id of a menu item is its
 * index in the list.
 */
public class InviteContactsMenuCallback implements PopupMenu.OnMenuItemClickListener {

    public final InviteActivity activity;

    public final List contacts;

    public InviteContactsMenuCallback(InviteActivity activity, List contacts) {
        this.activity = activity;
        this.contacts = contacts;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.selectedUsecase = (Usecase) contacts.get(item.getItemId());
        activity.refreshViewState(true);
        return true;
    }
}
