/*
 * Opens the invite screen from the home screen on top of the current task, so back returns home.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import io.xoi.visionlive.HomeActivity;
import io.xoi.visionlive.InviteActivity;

public class HomeInviteClickListener implements View.OnClickListener {

    public final HomeActivity activity;

    public HomeInviteClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, InviteActivity.class));
    }
}
