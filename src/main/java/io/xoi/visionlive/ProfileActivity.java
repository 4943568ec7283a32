/*
 * Shows the stored agent's name and login and binds them again after the identity fetch started on
 * each start. It also wires the refresh, unregister and log-dump buttons. The nested listeners all
 * hold the screen through weak references, since their requests may end after it is gone.
 * ProfileFailureListener delays its status text so the message appears no sooner than a fixed time
 * after the check began. ProfileFinishListener restarts the app at HomeActivity in a cleared task,
 * and HomeActivity opens activation if no agent remains.
 */
package io.xoi.visionlive;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.agent.Agent;

import app.agent.api.Callbacks;
import app.agent.api.ConsentRequests;
import app.agent.api.UsecaseRequests;
import app.call.Universal;
import app.listeners.DumpAndSendClickListener;
import app.listeners.ProfileRefreshClickListener;
import app.listeners.ProfileSubmitClickListener;

import java.lang.ref.WeakReference;

/**
 * The registered agent, as the server holds it (its identity is fetched again when the screen
 * shows): check its connection to the server, send the debug logs, or unregister the device.
 */
public class ProfileActivity extends AppCompatActivity {

    public TextView nameView;
    public TextView loginView;
    public TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        nameView = findViewById(R.id.profile_name);
        loginView = findViewById(R.id.profile_login);
        statusView = findViewById(R.id.profile_status);
        // Binds from the stored agent right away so the screen is filled before the fetch started
        // in onStart has answered.
        bindAgent();

        findViewById(R.id.profile_refresh).setOnClickListener(new ProfileRefreshClickListener(this));
        findViewById(R.id.profile_unregister).setOnClickListener(new ProfileSubmitClickListener(this));
        findViewById(R.id.profile_dump).setOnClickListener(new DumpAndSendClickListener(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so coming back to the screen fetches the
        // identity again.
        Universal.instance.preferences.fetchIdentity(new IdentityRefreshListener(this));
    }

    public void bindAgent() {
        final Agent agent = Universal.instance.preferences.getAgent();
        // With no stored agent, the views keep whatever text the layout gave them.
        if (agent != null) {
            nameView.setText(agent.getName());
            loginView.setText(agent.getLogin());
        }
    }

    /**
     * The identity fetched again: the agent it updated is shown. A failed fetch leaves the screen
     * as it is.
     */
    public static class IdentityRefreshListener implements UsecaseRequests {

        public final WeakReference<ProfileActivity> activityRef;

        public IdentityRefreshListener(ProfileActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void execute(UsecaseSelectRequest request) {
            final ProfileActivity activity = activityRef.get();
            // Rebinds from preferences, not from the request, so it shows the stored agent as it
            // is when this callback runs.
            if (activity != null && !activity.isFinishing()) {
                activity.bindAgent();
            }
        }

        @Override
        public void cancel(UsecaseListRequest request) {
        }
    }

    /**
     * Reports the result of a connection check, no sooner than MIN_DISPLAY_TIME after the check
     * started so the message does not flash.
     */
    public static class ProfileFailureListener implements Callbacks {

        public static final long MIN_DISPLAY_TIME = 1000L;

        public final WeakReference<ProfileActivity> activityRef;
        public final long startTime;

        public ProfileFailureListener(ProfileActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.startTime = SystemClock.elapsedRealtime();
        }

        public void notifyAfterDelay(final boolean success) {
            // Worked example: a check that ends 300 ms after it started is posted with a 700 ms
            // delay. One that took 1500 ms gives -500, which is clamped to 0, so the update runs
            // as soon as the handler reaches it.
            final long elapsed = SystemClock.elapsedRealtime() - startTime;
            Universal.MAIN_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity is looked up inside run, not before posting, because it can
                    // finish or be collected during the delay.
                    final ProfileActivity activity = activityRef.get();
                    if (activity != null && !activity.isFinishing()) {
                        activity.statusView.setText(success ? R.string.profile_refresh_ok : R.string.profile_refresh_error);
                    }
                }
            }, Math.max(0, MIN_DISPLAY_TIME - elapsed));
        }
    }

    /**
     * End of an unregistration: the session is cleared either way, so the app starts over from
     * the home screen.
     */
    public static class ProfileFinishListener implements ConsentRequests {

        public final WeakReference<ProfileActivity> activityRef;

        public ProfileFinishListener(ProfileActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void execute(ConsentCancelRequest request) {
            restart();
        }

        @Override
        public void cancel(ConsentSubmitRequest request) {
            restart();
        }

        public void restart() {
            final ProfileActivity activity = activityRef.get();
            // Only a collected activity stops the restart; a finishing activity is still used to
            // start the intent.
            if (activity == null) {
                return;
            }
            final Intent intent = new Intent(activity, HomeActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK works only together with FLAG_ACTIVITY_NEW_TASK. Together
            // they remove every activity in the task, this one included, so Back cannot return to
            // the profile.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
}
