/*
 * Builds an invitation form from the agent's stored use cases. A popup menu lists the use cases by
 * name, radio groups pick the mode and the medium, and text inputs take the destination and a
 * reference. refreshViewState is the one place that maps selectedUsecase and sending onto the
 * views, and it ends in updateSendEnabled, which the text watcher and radio listeners can also
 * reach. Contact picking goes through the inputs' end icons and a runtime-permission result, and
 * onActivityResult writes the picked value into the matching input. InviteErrorListener brings the
 * screen back out of the sending state when code creation fails.
 */
package io.xoi.visionlive;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.util.Pair;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.transition.TransitionManager;

import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Usecase;

import app.agent.api.StateObserver;
import app.call.Universal;
import app.listeners.ContactPicker;
import app.listeners.DrawableTouchListener;
import app.listeners.FocusEndRunnable;
import app.listeners.InviteContactsMenuCallback;
import app.listeners.InviteCreateCodeClickListener;
import app.listeners.InviteEmailClickListener;
import app.listeners.InviteMediaRadioListener;
import app.listeners.InviteMenuAnchorClickListener;
import app.listeners.InviteMenuCallback;
import app.listeners.InviteMethodRadioListener;
import app.listeners.InviteSmsClickListener;
import app.listeners.InviteTextWatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates an invitation code for the chosen use case and sends it to the guest by SMS or e-mail,
 * or shows it as a link. On success the session screen takes over.
 */
public class InviteActivity extends AppCompatActivity {

    /**
     * Index of the end compound drawable, the contact picker icon of the destination inputs.
     */
    public static final int DRAWABLE_END = 2;

    /**
     * Never null after onCreate: a missing list from preferences becomes an empty list. Menu item
     * ids are indexes into this list.
     */
    public List<Usecase> usecases;
    /**
     * Starts as the first use case, or null when there are none. A null use case keeps all three
     * media visible and keeps the send button disabled.
     */
    public Usecase selectedUsecase;

    public View menuAnchor;
    public RadioGroup modeGroup;
    public RadioGroup mediaGroup;
    public CompoundButton smsButton;
    public CompoundButton emailButton;
    public CompoundButton urlButton;
    public View destinationHint;
    public View smsLayout;
    public View emailLayout;
    public EditText smsInput;
    public EditText emailInput;
    public EditText referenceInput;
    public View sendButton;
    public TextView errorView;
    public ContentLoadingProgressBar progressView;

    /**
     * Set while a code is being created; the inputs are locked meanwhile.
     */
    public boolean sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        menuAnchor = findViewById(R.id.invite_usecase);
        modeGroup = findViewById(R.id.invite_mode_group);
        mediaGroup = findViewById(R.id.invite_media_group);
        smsButton = findViewById(R.id.agentStartMediaSmsRadioButton);
        emailButton = findViewById(R.id.agentStartMediaEmailRadioButton);
        urlButton = findViewById(R.id.agentStartMediaUrlRadioButton);
        destinationHint = findViewById(R.id.invite_destination_hint);
        smsLayout = findViewById(R.id.invite_sms_layout);
        emailLayout = findViewById(R.id.invite_email_layout);
        smsInput = findViewById(R.id.invite_sms_input);
        emailInput = findViewById(R.id.invite_email_input);
        referenceInput = findViewById(R.id.invite_reference_input);
        sendButton = findViewById(R.id.invite_send);
        errorView = findViewById(R.id.invite_error);
        progressView = findViewById(R.id.invite_progress);

        final List<Usecase> known = Universal.instance.preferences.getUsecases();
        usecases = known != null ? known : new ArrayList<>();
        // For example, with three stored use cases the first is preselected; with none, the anchor
        // shows the invite_no_usecase text.
        selectedUsecase = usecases.isEmpty() ? null : usecases.get(0);

        final PopupMenu usecaseMenu = new PopupMenu(this, menuAnchor);
        for (int i = 0; i < usecases.size(); i++) {
            // Both the item id and the order are the list index i, so an item's id is also its
            // position in usecases.
            usecaseMenu.getMenu().add(0, i, i, usecaseName(usecases.get(i)));
        }
        usecaseMenu.setOnMenuItemClickListener(new InviteContactsMenuCallback(this, usecases));
        usecaseMenu.setOnDismissListener(new InviteMenuCallback(this));
        menuAnchor.setOnClickListener(new InviteMenuAnchorClickListener(this, usecaseMenu));

        modeGroup.setOnCheckedChangeListener(new InviteMethodRadioListener(this));
        mediaGroup.setOnCheckedChangeListener(new InviteMediaRadioListener(this));

        smsInput.setOnTouchListener(new DrawableTouchListener(smsInput, DRAWABLE_END, new InviteSmsClickListener(this)));
        emailInput.setOnTouchListener(new DrawableTouchListener(emailInput, DRAWABLE_END, new InviteEmailClickListener(this)));
        // One watcher instance is shared by all three inputs.
        final InviteTextWatcher watcher = new InviteTextWatcher(this);
        smsInput.addTextChangedListener(watcher);
        emailInput.addTextChangedListener(watcher);
        referenceInput.addTextChangedListener(watcher);

        sendButton.setOnClickListener(new InviteCreateCodeClickListener(this));

        // Called without animation because the first pass only sets the initial state; later
        // callers may pass true.
        refreshViewState(false);
    }

    /**
     * Applies the selected use case and the sending state to the views; animate starts a
     * transition first.
     */
    public void refreshViewState(boolean animate) {
        if (animate) {
            // beginDelayedTransition must come before the view changes below, because it captures
            // the current layout and animates to the state after this pass. The null argument
            // selects the default transition.
            TransitionManager.beginDelayedTransition((ViewGroup) findViewById(android.R.id.content), null);
        }
        final Usecase usecase = selectedUsecase;
        ((TextView) menuAnchor).setText(usecase != null ? usecaseName(usecase) : getString(R.string.invite_no_usecase));
        // With no use case every medium stays visible; otherwise each medium's radio is visible
        // only if the use case enables that medium.
        smsButton.setVisibility(usecase == null || usecase.enabled(Code.Media.SMS) ? View.VISIBLE : View.GONE);
        emailButton.setVisibility(usecase == null || usecase.enabled(Code.Media.EMAIL) ? View.VISIBLE : View.GONE);
        urlButton.setVisibility(usecase == null || usecase.enabled(Code.Media.URL) ? View.VISIBLE : View.GONE);
        // The mode group appears only when the use case has attributes and their appointment flag
        // is set.
        modeGroup.setVisibility(usecase != null && usecase.attributes != null && usecase.attributes.appointment
                ? View.VISIBLE : View.GONE);

        // Every input follows !sending directly. The send button also depends on the destination,
        // so it is set through updateSendEnabled instead.
        menuAnchor.setEnabled(!sending);
        smsInput.setEnabled(!sending);
        emailInput.setEnabled(!sending);
        referenceInput.setEnabled(!sending);
        for (int i = 0; i < mediaGroup.getChildCount(); i++) {
            mediaGroup.getChildAt(i).setEnabled(!sending);
        }
        // The error is hidden when a send starts but is never shown again here;
        // InviteErrorListener.showError makes it visible after calling this method.
        if (sending) {
            errorView.setVisibility(View.GONE);
        }
        updateSendEnabled();
    }

    /**
     * A code can be sent for a use case and a medium, with a destination for SMS and e-mail.
     */
    public void updateSendEnabled() {
        // Returns -1 when no radio is checked, which falls through to the last branch and gives
        // false.
        final int media = mediaGroup.getCheckedRadioButtonId();
        final boolean destinationSet;
        if (media == R.id.agentStartMediaSmsRadioButton) {
            // Whitespace alone does not count: "  " trims to length 0, so the button stays
            // disabled.
            destinationSet = smsInput.getText().toString().trim().length() > 0;
        } else if (media == R.id.agentStartMediaEmailRadioButton) {
            destinationSet = emailInput.getText().toString().trim().length() > 0;
        } else {
            // A link needs no destination, so a checked URL radio is enough. Example: URL checked
            // with both inputs empty gives true; SMS checked with smsInput " " gives false.
            destinationSet = media == R.id.agentStartMediaUrlRadioButton;
        }
        sendButton.setEnabled(!sending && selectedUsecase != null && destinationSet);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final EditText input;
        final Pair<String, String> contact;
        // Request code 1001 fills the SMS input and 1002 the e-mail input, each parsed with its
        // own column set. Any other request code returns after the super call.
        if (requestCode == 1001) {
            input = smsInput;
            contact = ContactPicker.parseContactResult(this, data, resultCode, ContactPicker.NAME_AND_DATA_COLUMNS);
        } else if (requestCode == 1002) {
            input = emailInput;
            contact = ContactPicker.parseContactResult(this, data, resultCode, ContactPicker.NAME_AND_DATA_COLUMNS_ALT);
        } else {
            return;
        }
        // Only the pair's second value is written; a null pair or a null second value leaves the
        // input unchanged.
        if (contact != null && contact.second != null) {
            input.setText(contact.second);
            // Posted to the view's queue, so it runs after this callback returns rather than in
            // the middle of the setText.
            input.post(new FocusEndRunnable(this, input));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array counts as denied (Android passes one when the request is
        // interrupted), and only the first result is checked.
        final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The pick that asked for the permission goes on once it is granted.
        if (granted && requestCode == 2001) {
            ContactPicker.pickContact(this, 1);
        } else if (granted && requestCode == 2002) {
            ContactPicker.pickContact(this, 2);
        }
    }

    public static String usecaseName(Usecase usecase) {
        // Falls back to the id when there are no attributes or no name; the id itself may be null,
        // so the result can be null.
        return usecase.attributes != null && usecase.attributes.name != null ? usecase.attributes.name : usecase.id;
    }

    /**
     * Observer of one code creation; the error is shown once the progress has been visible for at
     * least MIN_DISPLAY_TIME. It keeps the screen only weakly, as the request may outlive it.
     */
    public static class InviteErrorListener implements StateObserver {

        public static final long MIN_DISPLAY_TIME = 1000L;

        public final WeakReference<InviteActivity> activityRef;

        /**
         * elapsedRealtime when the creation started.
         */
        public final long startTime;

        public InviteErrorListener(InviteActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            // elapsedRealtime is monotonic and keeps counting in deep sleep, so clock changes do
            // not affect the measured duration.
            this.startTime = SystemClock.elapsedRealtime();
        }

        /**
         * sending is cleared first so that refreshViewState unlocks the inputs and re-checks the
         * send button. The error is made visible after the transition has begun, so its appearance
         * is animated along with the other changes.
         */
        public void showError() {
            final InviteActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.sending = false;
            activity.progressView.hide();
            activity.refreshViewState(true);
            activity.errorView.setVisibility(View.VISIBLE);
        }
    }
}
