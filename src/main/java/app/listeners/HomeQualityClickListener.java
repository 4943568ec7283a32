/*
 * Opens the quality-of-service screen from the home screen. It is pushed onto the current task, so
 * back returns home.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.lanmezo.extras.qos.QualityOfServiceActivity;

import io.xoi.visionlive.HomeActivity;

/**
 * Holds the home activity, which is used as the context that starts the screen.
 */
public class HomeQualityClickListener implements View.OnClickListener {

    public final HomeActivity activity;

    public HomeQualityClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, QualityOfServiceActivity.class));
    }
}
