package app.listeners;

import android.view.View;

import com.lanmezo.universal.agent.TemporaryToken;

import app.agent.api.ActivationTokenHandler;
import app.agent.api.AgentManager;
import app.agent.api.ApiService;
import app.call.AppContext;
import app.call.Universal;

import io.xoi.visionlive.ActivationActivity;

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
            // ResendCallback gets the outcome.
            activity.resendButton.setEnabled(false);
            final AgentManager manager = Universal.instance.preferences;
            final ActivationActivity.ResendCallback callback = new ActivationActivity.ResendCallback(activity);
            // When the token's a flag is set, the result is reported at once with null and no
            // update request is sent.
            if (token.a) {
                callback.onResult(null);
            } else {
                final ApiService api = manager.api(manager.endpoint());
                final String id = token.id;
                api.updateToken(id, AppContext.toRequestBody(new TemporaryToken(id, new TemporaryToken.a("resend"))))
                        .enqueue(new ActivationTokenHandler(manager, callback, token));
            }
        }
    }
}
