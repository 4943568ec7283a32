/*
 * Turns the activation form into a temporary-token request and sends it. The checked radio picks
 * the channel (email or SMS) and the matching input supplies the destination. The activity is put
 * into its loading state before the request is enqueued. ActivateTokenHandler then gets the
 * outcome and passes it on through the activity's ActivateResultHandler.
 */
package app.listeners;

import android.view.View;

import com.lanmezo.universal.agent.TemporaryToken;

import app.agent.api.ActivateTokenHandler;
import app.agent.api.AgentManager;
import app.call.AppContext;
import app.call.Universal;

import io.xoi.visionlive.ActivateActivity;
import io.xoi.visionlive.R;
import e.a.e.network.ApiResponse;

public class ActivateSubmitClickListener implements View.OnClickListener {

    public final ActivateActivity activity;

    public ActivateSubmitClickListener(ActivateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final TemporaryToken tokenRequest;

        // Returns -1 when nothing is checked, which falls to the early return below, so no loading
        // state is shown.
        final int checkedId = activity.mediaGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.activate_email_radio) {
                // The text is sent as typed; an empty field still produces a request.
                final String destination = activity.emailInput.getText().toString();
                tokenRequest = new TemporaryToken(null, new TemporaryToken.Attributes(TemporaryToken.Media.EMAIL, destination, null));
        } else if (checkedId == R.id.activate_sms_radio) {
                final String destination = activity.phoneInput.getText().toString();
                // A number without an international prefix gets the device's country ISO code, so
                // it can be read as a local number. For example, "0612345678" carries the ISO
                // code, while "+31612345678" and "0031612345678" send null.
                if (!destination.startsWith("+") && !destination.startsWith("00")) {
                    final String countryIsoCode = AppContext.getCountryIso(activity);
                    tokenRequest = new TemporaryToken(null, new TemporaryToken.Attributes(TemporaryToken.Media.SMS, destination, countryIsoCode));
                } else {
                    tokenRequest = new TemporaryToken(null, new TemporaryToken.Attributes(TemporaryToken.Media.SMS, destination, null));
                }
        } else {
                return;
        }
        // Set only after a valid channel was found, because the early return above would otherwise
        // leave the screen stuck loading.
        activity.setLoading(true);

        final AgentManager manager = Universal.instance.preferences;
        final ActivateActivity.ActivateResultHandler callback = new ActivateActivity.ActivateResultHandler(activity);
        // The request always goes to the default environment's API; the token request is also
        // handed to the handler for use with the response.
        manager.apiForEnvironment(manager.getDefaultEnvironment())
                .createTemporaryToken(new ApiResponse<>(tokenRequest, null))
                .enqueue(new ActivateTokenHandler(manager, callback, tokenRequest));
    }
}
