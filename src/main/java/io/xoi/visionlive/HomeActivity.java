/*
 * Entry screen for a registered agent. Without a stored agent it opens ActivateActivity and
 * finishes; otherwise it shows the agent's name and wires the navigation buttons. On every start
 * it may open a non-cancelable consent dialog, and accepting sends an identity update. The
 * ConsentCallback for that update gets the manager, the agent, the consent and a listener that
 * holds the dialog only weakly. The static onConsentUpdated restores the dialog after a failed
 * update, and consentDialog remembers the dialog so later starts do not stack another one.
 */
package io.xoi.visionlive;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Consent;

import app.agent.api.AgentManager;
import app.agent.api.ConsentCallback;
import app.agent.api.Identity;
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

    public AlertDialog consentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AgentManager manager = Universal.instance.preferences;
        final Agent agent = manager.getAgent();
        // Calling finish inside onCreate sends the activity straight to onDestroy without onStart.
        // The return also skips setContentView, so neither the layout nor the listeners are ever
        // set up on this path.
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

    @Override
    protected void onStart() {
        super.onStart();
        showConsentIfRequired();
    }

    /**
     * An agent whose identity requires the consent is asked to accept it; the answer is sent as
     * the identity's accept-consent (PATCH v2/identity) and the dialog stays until it succeeds.
     */
    public void showConsentIfRequired() {
        final AgentManager manager = Universal.instance.preferences;
        final Agent agent = manager.getAgent();
        final Consent consent = manager.consentStore.get();
        // Nothing is shown unless all of these hold: an agent exists, a stored consent exists, the
        // agent's requireConsent is exactly Boolean.TRUE (a null flag counts as false), and no
        // dialog from this activity is already visible. The last check stops repeated onStart
        // calls from opening duplicates.
        if (agent == null || consent == null || !Boolean.TRUE.equals(agent.getRequireConsent())
                || (consentDialog != null && consentDialog.isShowing())) {
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.home_consent_title)
                .setMessage(R.string.home_consent_message)
                .setCancelable(false)
                .setPositiveButton(R.string.home_consent_accept, null)
                .show();
        // The real listener is attached after show() instead of through the builder, because a
        // builder listener makes AlertDialog close itself on every click. This dialog must stay
        // open until the update succeeds.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Disabling the button blocks a second request while one is pending; onConsentUpdated
            // enables it again after a failure.
            v.setEnabled(false);
            final Identity identity = new Identity();
            identity.attributes = new Identity.IdentityAttributes();
            identity.attributes.acceptConsent = consent.id;
            // Uses the agent and consent read when the dialog was built, not values read again at
            // click time.
            manager.updateIdentity(identity, new ConsentCallback(manager, new ConsentDialogListener(dialog), agent, consent));
        });
        consentDialog = dialog;
    }

    /**
     * A failed consent update keeps the dialog open with an error message (ConsentCallback closes
     * it on success). A dialog that is already gone is ignored.
     */
    public static void onConsentUpdated(AlertDialog dialog, boolean success) {
        if (dialog == null || success) {
            return;
        }
        Toast.makeText(dialog.getContext(), R.string.home_consent_error, Toast.LENGTH_LONG).show();
        // getButton can return null, so the button is re-enabled only when it exists.
        final android.widget.Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setEnabled(true);
        }
    }

    /**
     * Listener of a consent update; it only keeps a weak reference to the dialog that asked for
     * it, so a closed dialog is not kept alive by a pending request.
     */
    public static class ConsentDialogListener implements SessionListener {

        /**
         * get() returns null once the dialog has been collected, so any reader must handle that
         * case.
         */
        public final WeakReference<AlertDialog> dialogRef;

        public ConsentDialogListener(AlertDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }
    }
}
