/*
 * Shows a proposition in a non-cancelable dialog, first as its fields with accept and deny
 * buttons, then, once the proposition is marked accepted, as a signature pad with confirm and
 * reset. The click listeners are separate classes that receive this fragment and drive it through
 * the public fields: pendingAccept, pendingDeny and pendingConfirm hold in-flight calls, and
 * hasPending() decides the progress indicator and which controls are enabled. refreshState() and
 * updateButtons() redraw everything from those calls, proposition.isAccepted and the signature
 * state. The fragment is retained across configuration changes and listens on the Rtcc event bus
 * between onCreate and onDestroy, closing itself when a different proposition is created or this
 * one is deleted.
 */
package com.lanmezo.universal.internal.proposition;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.annotation.KeepName;
import com.lanmezo.universal.ui.IndeterminateImageView;

import app.call.sharing.BaseDialogFragment;
import e.a.e.c0.proposition.AcceptClickListener;
import e.a.e.c0.proposition.CancelClickListener;
import e.a.e.c0.proposition.DismissClickListener;
import e.a.e.c0.proposition.SignClickListener;
import app.session.state.UsecaseBuilder;
import app.support.SpannableBuilder;
import app.eventbus.Subscribe;

import io.xoi.visionlive.R;

import net.midanex.sdk.Rtcc;

import retrofit2.Call;

@KeepName
public class PropositionDialogFragment extends BaseDialogFragment implements SignatureView.SignatureListener {

    public static final String TAG = PropositionDialogFragment.class.getSimpleName();

    /**
     * Gives each proposition its own tag, for example TAG + "_42" for id "42". A null proposition
     * gets the plain TAG.
     */
    public static String tagFor(Proposition info) {
        return info == null ? TAG : TAG + '_' + info.id();
    }

    /**
     * Read from the "proposition" argument in onCreate. Its isAccepted flag drives which step is
     * shown.
     */
    public Proposition proposition;
    public UsecaseBuilder session;
    public Listener listener;

    public IndeterminateImageView progress;
    public TextView titleView;
    public View messageRoot;
    public TextView messageView;
    public Button acceptButton;
    public Button denyButton;
    public Button confirmButton;
    public ImageButton resetButton;
    public SignatureView signatureView;

    public View rootView;

    /**
     * Each is non-null only while its request is in flight. cancelPending() cancels and clears all
     * three.
     */
    public Call<?> pendingAccept;
    public Call<?> pendingDeny;
    public Call<?> pendingConfirm;

    /**
     * Requires a non-null session.
     */
    public static void clearSession(PropositionDialogFragment instance) {
        instance.session.options.proposition = null;
    }

    @Override
    public void onAttachToContext(Context context) {
        // When the host context does not implement Listener, no listener is set and onStart and
        // onStop notify no one.
        if (context instanceof Listener) {
            this.listener = (Listener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logEvent("onCreate");
        Rtcc.instance().bus().register(this);
        // Keeps the proposition, session and pending calls across configuration changes instead of
        // rebuilding the fragment.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, R.style.universal_Theme_Dialog_MinWidth);
        // Back presses and outside touches do not close the dialog, so it ends only through its
        // own buttons or bus events.
        setCancelable(false);
        // The arguments must be present, since getArguments() is dereferenced directly.
        this.proposition = getArguments().getParcelable("proposition");
        this.session = UsecaseBuilder.current();
        // Without these the view cannot be built, so the dialog closes at once. onCreateView still
        // runs, however, so it builds no view in that case.
        if (this.proposition == null || this.proposition.template == null || this.session == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logEvent("onCreateView");
        if (proposition == null || proposition.template == null || session == null) {
            return null;
        }
        View view = rootView = inflater.inflate(R.layout.universal_dialog_proposition, container, false);
        Context viewContext = inflater.getContext();

        progress = (IndeterminateImageView) view.findViewById(R.id.universal_proposition_progress);
        titleView = (TextView) view.findViewById(R.id.universal_proposition_title);
        resetButton = (ImageButton) view.findViewById(R.id.universal_proposition_reset);
        resetButton.setOnClickListener(new DismissClickListener(this));

        messageRoot = view.findViewById(R.id.universal_proposition_message_root);
        messageView = (TextView) view.findViewById(R.id.universal_proposition_message);
        SpannableBuilder message = new SpannableBuilder();

        // Regular fields become "key: value" lines joined by newlines. For example {a,1},{b,2}
        // gives "a: 1\nb: 2".
        Proposition.KeyValuePair[] regularFields = proposition.fields;
        boolean hasRegularFields = regularFields != null && regularFields.length > 0;
        if (hasRegularFields) {
            boolean first = true;
            for (Proposition.KeyValuePair field : regularFields) {
                if (first) first = false;
                else message.text.append('\n');
                message.append(field.key);
                message.append(": ");
                message.append(field.value);
            }
        }
        Proposition.KeyValuePair[] hiddenFields = proposition.extras;
        boolean hasHiddenFields = hiddenFields != null && hiddenFields.length > 0;
        if (hasHiddenFields) {
            // A blank line separates the two groups only when both are present.
            if (hasRegularFields) message.append("\n\n");
            // @formatter:off
            message.openSpan(new ForegroundColorSpan(ContextCompat.getColor(viewContext, R.color.universal_colorPropositionExtras)));
                message.openSpan(new StyleSpan(Typeface.BOLD));
                    boolean first = true;
                    for (Proposition.KeyValuePair field : proposition.extras) {
                        if (first) first = false;
                        else message.text.append('\n');
                        message.append(field.key);
                        message.append(": ");
                        message.append(field.value);
                    }
                message.closeSpan();
            message.closeSpan();
            // @formatter:on
        }
        messageView.setText(message.build());

        acceptButton = (Button) view.findViewById(R.id.universal_proposition_accept);
        if (!TextUtils.isEmpty(proposition.template.acceptLabel)) {
            acceptButton.setText(proposition.template.acceptLabel);
        }
        acceptButton.setOnClickListener(new AcceptClickListener(this));

        confirmButton = (Button) view.findViewById(R.id.universal_proposition_confirm);
        confirmButton.setOnClickListener(new SignClickListener(this));

        denyButton = (Button) view.findViewById(R.id.universal_proposition_deny);
        denyButton.setOnClickListener(new CancelClickListener(this));

        signatureView = (SignatureView) view.findViewById(R.id.universal_proposition_signature);
        // Guards against adding this fragment twice to the signature view's listener list.
        if (!signatureView.listeners.contains(this)) {
            signatureView.listeners.add(this);
        }
        signatureView.setColor(ContextCompat.getColor(viewContext, R.color.universal_colorPropositionSignature));

        // Applies the current step and pending state to the newly inflated views.
        refreshState();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Rtcc.instance().bus().unregister(this);
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        // For a retained dialog, clearing the dismiss message keeps the dialog's teardown during a
        // configuration change from dismissing the fragment itself.
        if (dialog != null && getRetainInstance()) dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listener != null) listener.onShown();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (listener != null) listener.onHidden();
    }

    @Subscribe
    public void onPropositionEvent(Proposition info) {
        final String id = proposition.id;
        final boolean same = id != null && id.equals(info.id);
        if (info.is(Proposition.State.CREATED) && !same) {
            cancelPending();
            dismissAllowingStateLoss();
        } else if (info.is(Proposition.State.DELETED) && same) {
            cancelPending();
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        refreshState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSignatureChanged() {
        updateButtons();
    }

    @Override
    public void onSignatureCleared() {
        updateButtons();
    }

    public final void logEvent(String event) {
        Log.d("Dialog", this + " -> " + event);
    }

    /**
     * Each call is cancelled and then nulled, so hasPending() is false afterwards.
     */
    public final void cancelPending() {
        if (pendingAccept != null) {
            pendingAccept.cancel();
            pendingAccept = null;
        }
        if (pendingConfirm != null) {
            pendingConfirm.cancel();
            pendingConfirm = null;
        }
        if (pendingDeny != null) {
            pendingDeny.cancel();
            pendingDeny = null;
        }
    }

    public final boolean hasPending() {
        return pendingConfirm != null || pendingAccept != null || pendingDeny != null;
    }

    /**
     * Before acceptance, the signature view and confirm button are gone and reset is hidden. After
     * acceptance, a pending call hides the signature view, leaving it invisible, and disables
     * everything. With no pending call, confirm and reset become usable only once a signature
     * exists. Reset is dimmed to 0.2 alpha whenever it is disabled.
     */
    public final void updateButtons() {
        final boolean pending = hasPending();
        final boolean accepted = proposition.isAccepted;
        final boolean hasSignature = signatureView.hasSignature;
        // Uses INVISIBLE rather than GONE while pending so the layout keeps its size under the
        // progress indicator.
        signatureView.setVisibility(!accepted ? View.GONE : pending ? View.INVISIBLE : View.VISIBLE);
        signatureView.setEnabled(!pending && accepted);
        denyButton.setEnabled(!pending);
        confirmButton.setVisibility(!accepted ? View.GONE : View.VISIBLE);
        confirmButton.setEnabled(!pending && accepted && hasSignature);
        resetButton.setVisibility(!accepted || !hasSignature ? View.INVISIBLE : View.VISIBLE);
        resetButton.setEnabled(!pending && accepted && hasSignature);
        resetButton.setAlpha(!pending && accepted && hasSignature ? 1.0f : 0.2f);
    }

    public final void refreshState() {
        // Can run from onViewStateRestored before a view exists or after detaching, so it does
        // nothing then.
        if (!isAdded() || rootView == null) return;
        boolean pending = hasPending();
        if (pending) progress.showWithAnimation();
        else progress.hideWithAnimation(true);
        // The title switches to the signature prompt once the proposition is accepted.
        titleView.setText(proposition.isAccepted ? getText(R.string.universal_proposition_title_signature) : proposition.template.title);

        pending = hasPending();
        boolean accepted = proposition.isAccepted;
        // The message area is removed after acceptance and only hidden while a call is pending.
        messageView.setVisibility(accepted ? View.GONE : pending ? View.INVISIBLE : View.VISIBLE);
        messageRoot.setVisibility(accepted ? View.GONE : pending ? View.INVISIBLE : View.VISIBLE);
        denyButton.setEnabled(!pending);
        acceptButton.setVisibility(accepted ? View.GONE : View.VISIBLE);
        acceptButton.setEnabled(!pending && !accepted);
        // Signature-related controls are set last, by the shared updateButtons() logic.
        updateButtons();
    }

    /**
     * Told when the dialog becomes visible (onStart) and when it stops (onStop).
     */
    public interface Listener {
        void onShown();
        void onHidden();
    }

}
