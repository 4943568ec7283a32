/*
 * Re-tests the agent connection from the profile screen and reports the result through the profile
 * failure listener.
 */
package app.listeners;

import android.view.View;

import com.lanmezo.universal.agent.Agent;

import app.agent.api.AgentManager;
import app.agent.api.ProfileCallback;
import app.call.Universal;

import io.xoi.visionlive.ProfileActivity;

public class ProfileRefreshClickListener implements View.OnClickListener {

    public final ProfileActivity activity;

    public ProfileRefreshClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final AgentManager manager = Universal.instance.preferences;
        final ProfileActivity.ProfileFailureListener callback = new ProfileActivity.ProfileFailureListener(activity);
        final Agent agent = manager.getAgent();
        // With no agent there is nothing to test: failure is reported through
        // notifyAfterDelay(false) and no request is made.
        if (agent == null) {
            callback.notifyAfterDelay(false);
        } else {
            // The agent token is created per call. ProfileCallback gets the manager, agent and
            // listener to handle the reply.
            manager.apiFor(agent).testConnection(manager.createAgentToken()).enqueue(new ProfileCallback(manager, agent, callback));
        }
    }
}
