package io.xoi.visionlive;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.agent.Agent;

import app.agent.api.AgentManager;
import app.agent.api.SessionListener;
import app.call.Universal;
import app.listeners.HomeDeepLinkClickListener;
import app.listeners.HomeHelpClickListener;
import app.listeners.HomeInviteClickListener;
import app.listeners.HomeQualityClickListener;
import app.listeners.HomeSessionClickListener;

import java.lang.ref.WeakReference;

/**
 * The agent's hub: invite a guest, open the current session, check the connection quality, get
 * help or open the companion app. Without a registered agent it hands over to the activation
 * screen.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AgentManager manager = Universal.instance.preferences;
        final Agent agent = manager.getAgent();
        if (agent == null) {
            startActivity(new Intent(this, ActivateActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_home);

        final TextView agentView = findViewById(R.id.home_agent);
        agentView.setText(agent.getName() != null ? agent.getName() : agent.getLogin());

        findViewById(R.id.home_invite).setOnClickListener(new HomeInviteClickListener(this));
        findViewById(R.id.home_session).setOnClickListener(new HomeSessionClickListener(this));
        findViewById(R.id.home_quality).setOnClickListener(new HomeQualityClickListener(this));
        findViewById(R.id.home_help).setOnClickListener(new HomeHelpClickListener(this));
        findViewById(R.id.home_deeplink).setOnClickListener(new HomeDeepLinkClickListener(this));
        findViewById(R.id.home_profile).setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
    }

    /**
     * Result of a consent update asked from the consent dialog: the dialog closes on success and
     * stays open with an error message otherwise. A dialog that is already gone is ignored.
     */
    public static void onConsentUpdated(AlertDialog dialog, boolean success) {
        if (dialog == null) {
            return;
        }
        if (success) {
            dialog.dismiss();
        } else {
            Toast.makeText(dialog.getContext(), R.string.home_consent_error, Toast.LENGTH_LONG).show();
            final android.widget.Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setEnabled(true);
            }
        }
    }

    /**
     * Listener of a consent update; it only keeps a weak reference to the dialog that asked for
     * it, so a closed dialog is not kept alive by a pending request.
     */
    public static class ConsentDialogListener implements SessionListener {

        public final WeakReference<AlertDialog> dialogRef;

        public ConsentDialogListener(AlertDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }
    }
}
