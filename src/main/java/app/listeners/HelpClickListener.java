/*
 * Opens the help-and-support address, which is stored as a string resource, in whatever app
 * handles viewing that URI.
 */
package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.xoi.visionlive.ActivationActivity;
import io.xoi.visionlive.R;

public class HelpClickListener implements View.OnClickListener {

    public final ActivationActivity activity;

    public HelpClickListener(ActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The string is parsed into a Uri, so a change to the link only needs a resource edit.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.help_and_support)));
        activity.startActivity(intent);
    }
}
