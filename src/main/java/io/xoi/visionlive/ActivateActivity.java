/*
 * Collects the medium and destination for an activation code and locks the form through setLoading
 * while a request runs. The screen listens for bus events only between onStart and onStop. When a
 * TemporaryToken arrives, it is stored in ActivationActivity.pendingToken with a fifteen-minute
 * lifetime, and then the activation screen opens. ActivateResultHandler holds the screen only
 * weakly, unlocks the form when the request ends and shows an error toast on failure.
 */
package io.xoi.visionlive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.agent.TemporaryToken;

import app.agent.api.Handlers;
import app.call.Universal;
import app.eventbus.Subscribe;
import app.listeners.ActivateRadioListener;
import app.listeners.ActivateSubmitClickListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * The agent asks for an activation code, sent by e-mail or by SMS. Once the server has created
 * the temporary token, the activation screen takes over.
 */
public class ActivateActivity extends AppCompatActivity {

    /**
     * How long the activation screen may resend the code of a requested token.
     */
    public static final long TOKEN_LIFETIME_MINUTES = 15;

    public RadioGroup mediaGroup;
    public View emailLayout;
    public View smsLayout;
    public EditText emailInput;
    public EditText phoneInput;
    public View submitButton;
    public View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        mediaGroup = findViewById(R.id.activate_media_group);
        emailLayout = findViewById(R.id.activate_email_layout);
        smsLayout = findViewById(R.id.activate_sms_layout);
        emailInput = findViewById(R.id.activate_email_input);
        phoneInput = findViewById(R.id.activate_phone_input);
        submitButton = findViewById(R.id.activate_submit);
        progressView = findViewById(R.id.activate_progress);

        mediaGroup.setOnCheckedChangeListener(new ActivateRadioListener(this));
        submitButton.setOnClickListener(new ActivateSubmitClickListener(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts only until onStop, so onTemporaryToken can run only while this screen
        // is started.
        Universal.register(this);
    }

    @Override
    protected void onStop() {
        Universal.unregister(this);
        super.onStop();
    }

    /**
     * Passing true shows the progress view and disables the submit button, both inputs and every
     * media radio; false reverses all of it. GONE rather than INVISIBLE means the idle progress
     * view takes no layout space.
     */
    public void setLoading(boolean loading) {
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!loading);
        emailInput.setEnabled(!loading);
        phoneInput.setEnabled(!loading);
        // Each child is disabled one by one because calling setEnabled on a RadioGroup does not
        // disable the buttons inside it.
        for (int i = 0; i < mediaGroup.getChildCount(); i++) {
            mediaGroup.getChildAt(i).setEnabled(!loading);
        }
    }

    /**
     * The token created for the request is posted once the request has succeeded.
     */
    @Subscribe
    public void onTemporaryToken(TemporaryToken token) {
        // The token is stored before the next screen starts because ActivationActivity.onCreate
        // finishes at once when pendingToken yields null.
        ActivationActivity.pendingToken.set(token, TOKEN_LIFETIME_MINUTES, TimeUnit.MINUTES);
        startActivity(new Intent(this, ActivationActivity.class));
    }

    /**
     * Outcome of the token request.
     */
    public static class ActivateResultHandler implements Handlers {

        public final WeakReference<ActivateActivity> activityRef;

        public ActivateResultHandler(ActivateActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * A cleared reference or a finishing screen means the result came after the activity went
         * away, so no view is touched. A success only clears the loading state, because the screen
         * change comes from onTemporaryToken.
         */
        public void onResult(boolean success) {
            final ActivateActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.setLoading(false);
            if (!success) {
                Toast.makeText(activity, R.string.activate_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
