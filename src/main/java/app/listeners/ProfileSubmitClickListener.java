/*
 * Submitting the profile screen unregisters the agent and hands completion to a
 * ProfileFinishListener built on the activity.
 */
package app.listeners;

import android.view.View;

import app.call.Universal;

import io.xoi.visionlive.ProfileActivity;

public class ProfileSubmitClickListener implements View.OnClickListener {

    public final ProfileActivity activity;

    public ProfileSubmitClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The listener is built for each click, so it holds the activity that was current at that
        // click.
        Universal.instance.preferences.unregister(new ProfileActivity.ProfileFinishListener(activity));
    }
}
