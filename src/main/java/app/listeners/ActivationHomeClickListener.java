/*
 * Leaves the activation screen for the home screen, dropping any pending activation token and the
 * whole existing back stack.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import io.xoi.visionlive.ActivationActivity;
import io.xoi.visionlive.HomeActivity;

public class ActivationHomeClickListener implements View.OnClickListener {

    public final ActivationActivity activity;

    public ActivationHomeClickListener(ActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Cleared first so a later visit to the activation screen does not pick up the abandoned
        // token.
        ActivationActivity.pendingToken.clear();

        final Intent intent = new Intent(activity, HomeActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK; with both, the home screen becomes
        // the root of a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
