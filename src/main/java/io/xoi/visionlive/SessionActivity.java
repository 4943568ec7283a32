/*
 * Shows the stored invitation code with its reference and its use case's name, or a no-session
 * state when the code is missing or deleted. The code is read again from preferences on every
 * start, and while the screen is started each Code posted to the bus rebinds it. resend builds a
 * pincode update with the action "resend" for the current code and hands the response to
 * PincodeCallback2, passing this screen as its SessionHost. While that runs, showProgress locks
 * the resend button.
 */
package io.xoi.visionlive;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.Usecase;

import app.agent.api.AgentManager;
import app.agent.api.PincodeCallback2;
import app.agent.api.SessionHost;
import app.call.Universal;
import app.eventbus.Subscribe;
import e.a.e.network.ApiResponse;

import java.util.List;

/**
 * Shows the agent's current invitation code, kept up to date with the codes posted on the bus, and
 * sends it to the guest again on request.
 */
public class SessionActivity extends AppCompatActivity implements SessionHost {

    /**
     * Mode the session screen opens in; the code creation callback reads it, and nothing sets it.
     */
    public static int MODE;

    public TextView codeView;
    public TextView usecaseView;
    public TextView referenceView;
    public View progressView;
    public TextView resentView;
    public View resendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);

        codeView = findViewById(R.id.session_code);
        usecaseView = findViewById(R.id.session_usecase);
        referenceView = findViewById(R.id.session_reference);
        progressView = findViewById(R.id.session_progress);
        resentView = findViewById(R.id.session_resent);
        resendButton = findViewById(R.id.session_resend);
        resendButton.setOnClickListener(v -> resend());
    }

    /**
     * The code may have changed while the screen was hidden (e.g. deleted when its call ended),
     * so it is bound again each time the screen shows.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Registering before reading the stored code means a code posted just after registration
        // is still delivered to onCode.
        Universal.register(this);
        bindCode(Universal.instance.preferences.getCode());
    }

    @Override
    protected void onStop() {
        Universal.unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onCode(Code code) {
        bindCode(code);
    }

    public void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        // The resend button is disabled whenever the progress is visible, so it cannot be pressed
        // again meanwhile.
        resendButton.setEnabled(!show);
    }

    /**
     * Asks the backend to send the current code again (PATCH v2/pincodes/{id}); PincodeCallback2
     * marks it resent and rebinds this screen.
     */
    public void resend() {
        final AgentManager manager = Universal.instance.preferences;
        final Agent agent = manager.getAgent();
        final Code code = manager.getCode();
        // With no agent or no live code there is nothing to resend. Rebinding instead brings the
        // screen in line with the stored code, which shows the no-session state when the code is
        // missing or deleted.
        if (agent == null || code == null || code.deleted) {
            bindCode(code);
            return;
        }
        showProgress(true);
        final Pincode pincode = new Pincode();
        // The code value is used both as the pincode id in the body and as the id argument of
        // updatePincode.
        pincode.id = code.value;
        pincode.attributes = new Pincode.PincodeAttributes();
        pincode.attributes.action = "resend";
        manager.apiFor(agent)
                .updatePincode(manager.createAgentToken(), code.value, new ApiResponse<>(pincode, null))
                .enqueue(new PincodeCallback2(manager, agent, this, code));
    }

    /**
     * A missing or deleted code shows that there is no session.
     */
    public void bindCode(Code code) {
        if (code == null || code.deleted) {
            codeView.setText(R.string.session_no_code);
            usecaseView.setText(null);
            referenceView.setText(null);
            resentView.setVisibility(View.GONE);
            resendButton.setVisibility(View.GONE);
            return;
        }
        // Every field is set on each bind, not only the changed ones, so nothing from a previous
        // code is left on screen.
        resentView.setVisibility(code.resent ? View.VISIBLE : View.GONE);
        resendButton.setVisibility(View.VISIBLE);
        codeView.setText(code.value);
        referenceView.setText(code.reference);
        // Cleared first so that a code whose use case is not in the stored list shows no name
        // instead of the previous one.
        usecaseView.setText(null);
        final AgentManager manager = Universal.instance.preferences;
        final List<Usecase> usecases = manager.getUsecases();
        if (usecases != null) {
            for (Usecase usecase : usecases) {
                // A null code.usecaseId matches nothing, since equals then returns false. With no
                // break in the loop, if several use cases share the id, the last one's name is
                // shown.
                if (usecase.id != null && usecase.id.equals(code.usecaseId)) {
                    usecaseView.setText(InviteActivity.usecaseName(usecase));
                }
            }
        }
    }
}
