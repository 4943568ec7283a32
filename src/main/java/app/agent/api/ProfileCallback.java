/*
 * Retrofit callback for a profile request that has no response body; each outcome is passed to the
 * listener's notifyAfterDelay as a single success flag. Only a successful status that
 * handleUnauthorized did not handle reports true. An unauthorized reply, any other status and a
 * transport failure all report false.
 */
package app.agent.api;

import com.lanmezo.universal.agent.Agent;

import io.xoi.visionlive.ProfileActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileCallback implements Callback<Void>
{
    public final AgentManager service;

    public final Agent agent;

    /**
     * Must be a ProfileActivity.ProfileFailureListener, because every path casts it.
     */
    public final Callbacks listener;

    public ProfileCallback(AgentManager service, Agent agent, Callbacks listener)
    {
        this.service = service;

        this.agent = agent;

        this.listener = listener;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response)
    {
        AgentManager.logResponse(call, response);

        // This is tested first, so a response it handles reports false whatever its status code.
        if (this.service.handleUnauthorized(agent, response))
        {
            ProfileActivity.ProfileFailureListener failureListener = (ProfileActivity.ProfileFailureListener) this.listener;
            failureListener.notifyAfterDelay(false);
        }
        else if (response.isSuccessful())
        {
            ProfileActivity.ProfileFailureListener failureListener = (ProfileActivity.ProfileFailureListener) this.listener;
            failureListener.notifyAfterDelay(true);
        }
        else
        {
            ProfileActivity.ProfileFailureListener failureListener = (ProfileActivity.ProfileFailureListener) this.listener;
            failureListener.notifyAfterDelay(false);
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable throwable)
    {
        AgentManager.logFailure(call, throwable);

        ProfileActivity.ProfileFailureListener failureListener = (ProfileActivity.ProfileFailureListener) this.listener;
        failureListener.notifyAfterDelay(false);
    }
}
