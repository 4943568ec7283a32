/*
 * Shows where the pending activation code was sent and offers resend, help and home actions. It
 * reads the token that ActivateActivity stored in the shared pendingToken and closes itself when
 * there is none, so that value must be set before this screen starts. ActivationResultHandler
 * reports the outcome of a resend back to the screen while holding it only weakly.
 */
package io.xoi.visionlive;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.agent.TemporaryToken;

import app.agent.api.ActivationListener;
import app.listeners.ActivationHomeClickListener;
import app.listeners.ExpiringValue;
import app.listeners.HelpClickListener;
import app.listeners.ResendCodeClickListener;

import java.lang.ref.WeakReference;

/**
 * Tells the agent where the activation code was sent; the code can be sent again while the
 * requested token has not expired.
 */
public class ActivationActivity extends AppCompatActivity {

    /**
     * The token requested on the activation screen, until it expires.
     */
    public static final ExpiringValue<TemporaryToken> pendingToken = new ExpiringValue<>();

    public View resendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no token is pending, the screen closes before its layout is set, so resendButton is
        // never assigned on that path.
        final TemporaryToken token = pendingToken.get();
        if (token == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_activation);

        final TextView destinationView = findViewById(R.id.activation_destination);
        // Either the attributes or the destination may be missing; in both cases an empty string
        // is formatted into the message.
        destinationView.setText(getString(R.string.activation_sent_to,
                token.attributes != null && token.attributes.destination != null ? token.attributes.destination : ""));

        resendButton = findViewById(R.id.activation_resend);
        resendButton.setOnClickListener(new ResendCodeClickListener(this));
        findViewById(R.id.activation_help).setOnClickListener(new HelpClickListener(this));
        findViewById(R.id.activation_home).setOnClickListener(new ActivationHomeClickListener(this));
    }

    /**
     * Outcome of a resend: the token that was sent again, or null when nothing was sent.
     */
    public static class ActivationResultHandler implements ActivationListener {

        public final WeakReference<ActivationActivity> activityRef;

        public ActivationResultHandler(ActivationActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * A null or finishing activity means the screen is gone, so the result is dropped.
         */
        public void onResult(TemporaryToken token) {
            final ActivationActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Only a failed resend re-enables resendButton; after a success the button's enabled
            // state is left as it was.
            if (token != null) {
                Toast.makeText(activity, R.string.activation_resent, Toast.LENGTH_LONG).show();
            } else {
                activity.resendButton.setEnabled(true);
                Toast.makeText(activity, R.string.activation_resend_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
