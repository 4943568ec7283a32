package app.listeners;

import android.view.View;

import com.lanmezo.universal.agent.TemporaryToken;

import app.agent.api.ActivationTokenHandler;
import app.agent.api.AgentManager;
import app.agent.api.ApiService;
import app.call.Universal;

import io.xoi.visionlive.ActivationActivity;
import e.a.e.network.ApiResponse;

public class ResendCodeClickListener implements View.OnClickListener {

    public final ActivationActivity activity;

    public ResendCodeClickListener(ActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // An expired or cleared pending token is returned as null; the activation screen is then
        // closed because nothing is left to resend.
        TemporaryToken token = ActivationActivity.pendingToken.get();
        if (token == null) {
            activity.finish();
        } else {
            // Disabled before the request so repeated taps cannot send several resends;
            // ActivationResultHandler gets the outcome.
            activity.resendButton.setEnabled(false);
            final AgentManager manager = Universal.instance.preferences;
            final ActivationActivity.ActivationResultHandler callback = new ActivationActivity.ActivationResultHandler(activity);
            // When the token is already pending a resend, the result is reported at once with null and no
            // update request is sent.
            if (token.pending) {
                callback.onResult(null);
            } else {
                final ApiService api = manager.apiForEnvironment(manager.getDefaultEnvironment());
                final String id = token.id;
                api.updateTemporaryToken(id, new ApiResponse<>(new TemporaryToken(id, new TemporaryToken.Attributes("resend")), null))
                        .enqueue(new ActivationTokenHandler(manager, callback, token));
            }
        }
    }
}
