/*
 * Opens the session screen from the home screen in the current task, leaving home beneath it.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import io.xoi.visionlive.HomeActivity;
import io.xoi.visionlive.SessionActivity;

public class HomeSessionClickListener implements View.OnClickListener {

    public final HomeActivity activity;

    public HomeSessionClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, SessionActivity.class));
    }
}
