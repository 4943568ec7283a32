/*
 * Retrofit callback for a pincode request started from the invite screen. Several outcomes end
 * with the invite error being shown, no earlier than a minimum time after the listener's start: a
 * reply handled by AgentManager.handleUnauthorized, a non-2xx status, an empty body, or a
 * transport failure. A successful reply with data becomes a Code, which is stored and posted on
 * the SDK bus. The session screen is then opened, and the FCM token may be registered again. The
 * listener must be an InviteActivity.InviteErrorListener, because every path casts it.
 */
package app.agent.api;

import android.content.Intent;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;

import app.call.Universal;
import e.a.e.network.ApiResponse;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Pincode;

import io.xoi.visionlive.InviteActivity;
import io.xoi.visionlive.SessionActivity;

import net.midanex.sdk.Rtcc;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PincodeCallback implements Callback<ApiResponse<Pincode>>
{
    public final StateObserver listener;

    /**
     * Supplies the usecase that is attached to the returned pincode's relationships.
     */
    public final ShareRequest relationship;

    public final AgentManager service;

    public final Agent agent;

    public PincodeCallback(AgentManager service, Agent agent, StateObserver listener, ShareRequest relationship)
    {
        this.service = service;

        this.agent = agent;

        this.listener = listener;

        this.relationship = relationship;
    }

    @Override
    public void onResponse(Call<ApiResponse<Pincode>> call, Response<ApiResponse<Pincode>> response)
    {
        AgentManager.logResponse(call, response);

        // This check runs before isSuccessful, so a response handled here is never treated as a
        // success.
        if (this.service.handleUnauthorized(agent, response))
        {
            InviteActivity.InviteErrorListener errorListener =
                    (InviteActivity.InviteErrorListener) this.listener;

            // startTime must come from the same elapsedRealtime clock, in milliseconds; the
            // difference is how long the invite screen has been shown.
            long elapsedTime = (SystemClock.elapsedRealtime() - errorListener.startTime);

            long minDisplayTime = InviteActivity.InviteErrorListener.MIN_DISPLAY_TIME;
            // The error is shown at once only when more than the minimum has passed; otherwise the
            // rest of the time is waited out on the main thread. With a minimum of M ms and 500 ms
            // elapsed, showError runs M − 500 ms later. If exactly M ms have elapsed, the post
            // uses a zero delay.
            if (elapsedTime > minDisplayTime)
            {
                errorListener.showError();
            }
            else
            {
                Runnable r = errorListener::showError;
                Universal.MAIN_HANDLER.postDelayed(r, (minDisplayTime - elapsedTime));
            }
            return;
        }

        if (response.isSuccessful())
        {
            ApiResponse<Pincode> apiResponse = response.body();
            Pincode pincode = ApiResponse.getData(apiResponse);
            if (pincode == null)
            {
                InviteActivity.InviteErrorListener errorListener =
                        (InviteActivity.InviteErrorListener) this.listener;

                long elapsedTime = (SystemClock.elapsedRealtime() - errorListener.startTime);

                long minDisplayTime = InviteActivity.InviteErrorListener.MIN_DISPLAY_TIME;
                if (elapsedTime > minDisplayTime)
                {
                    errorListener.showError();
                }
                else
                {
                    Runnable r = errorListener::showError;
                    Universal.MAIN_HANDLER.postDelayed(r, (minDisplayTime - elapsedTime));
                }
            }
            else
            {
                // The reply's relationships are replaced with ones built from the request's
                // usecase before wrapping, so the stored Code carries that usecase.
                pincode.relationships = new Pincode.PincodeRelationships(this.relationship.usecase);
                Code code = new Code(pincode);
                this.service.codeStore.set(code);

                Rtcc.instance().bus().post(code);

                InviteActivity activity = ((InviteActivity.InviteErrorListener) this.listener).activityRef.get();
                // CREATED or later covers created, started and resumed screens. A destroyed
                // activity, or one no longer held, is left alone, but the Code is still stored and
                // posted.
                if (activity != null && activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.CREATED) >= 0)
                {
                    int mode = SessionActivity.MODE;
                    activity.startActivity(new Intent(activity, SessionActivity.class));
                    activity.finish();
                }

                // update FCM token
                if (service.hasFcmTokenChanged())
                {
                    service.registerFcmToken(service);
                }
            }
        }
        else
        {
            InviteActivity.InviteErrorListener errorListener =
                    (InviteActivity.InviteErrorListener) this.listener;

            long elapsedTime = (SystemClock.elapsedRealtime() - errorListener.startTime);

            long minDisplayTime = InviteActivity.InviteErrorListener.MIN_DISPLAY_TIME;
            if (elapsedTime > minDisplayTime)
            {
                errorListener.showError();
            }
            else
            {
                Runnable r = errorListener::showError;
                Universal.MAIN_HANDLER.postDelayed(r, (minDisplayTime - elapsedTime));
            }
        }
    }

    @Override
    public void onFailure(Call<ApiResponse<Pincode>> call, Throwable throwable)
    {
        AgentManager.logFailure(call, throwable);

        InviteActivity.InviteErrorListener errorListener =
                (InviteActivity.InviteErrorListener) this.listener;

        long elapsedTime = (SystemClock.elapsedRealtime() - errorListener.startTime);

        long minDisplayTime = InviteActivity.InviteErrorListener.MIN_DISPLAY_TIME;
        if (elapsedTime > minDisplayTime)
        {
            errorListener.showError();
        }
        else
        {
            Runnable r = errorListener::showError;
            Universal.MAIN_HANDLER.postDelayed(r, (minDisplayTime - elapsedTime));
        }
    }
}
