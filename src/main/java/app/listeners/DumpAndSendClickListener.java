/*
 * Starts a debug dump-and-send job in the background when tapped.
 */
package app.listeners;

import android.os.AsyncTask;
import android.view.View;

import com.lanmezo.extras.debug.DumpAndSend;

import io.xoi.visionlive.ProfileActivity;

public class DumpAndSendClickListener implements View.OnClickListener {

    public final ProfileActivity activity;

    public DumpAndSendClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Runs on AsyncTask's shared background executor. It is given the application context, so
        // the job does not hold on to the activity.
        AsyncTask.execute(new DumpAndSend(activity.getApplicationContext()));
    }
}
