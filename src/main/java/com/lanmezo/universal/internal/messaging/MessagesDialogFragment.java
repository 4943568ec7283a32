/*
 * Shows the current call's chat as a dialog with a message list, a text input and a send button.
 * The message store, Rtcc instance and user are resolved once in the constructor. The dialog
 * refills the list from the store and restores any saved draft. Sent text goes through the store
 * and is appended to the adapter. Incoming messages arrive on the Rtcc bus, which is registered in
 * onCreate and unregistered in onDestroy, and are marked read and appended. The draft is saved
 * back to the store when the fragment is destroyed.
 */
package com.lanmezo.universal.internal.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.annotation.KeepName;

import app.call.messages.CallMessenger;
import app.call.messages.DismissClickListener;
import app.call.messages.FragmentClickListener;
import app.call.messages.MessageAdapter;
import app.call.messages.ScrollToEndObserver;
import app.call.sharing.BaseDialogFragment;
import app.eventbus.Subscribe;
import app.session.state.UsecaseBuilder;

import io.xoi.visionlive.R;

import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Rtcc;

@KeepName
public class MessagesDialogFragment
        extends BaseDialogFragment
        implements TextView.OnEditorActionListener,
        MessageAdapter.ItemClickListener,
        MessageAdapter.ItemLongClickListener,
        TextWatcher,
        View.OnFocusChangeListener {

    public static final String TAG = MessagesDialogFragment.class
            .getSimpleName();

    public final CallMessenger messageStore;
    public final UsecaseBuilder user;
    public final Rtcc rtcc;

    public RecyclerView recyclerView;
    public MessageAdapter adapter;
    public ImageView sendButton;
    public EditText inputField;
    public LinearLayoutManager layoutManager;

    /**
     * The fragment is added only when none with TAG exists, so repeated calls do not stack
     * dialogs. The transaction is committed even when it is empty.
     */
    public static void show(FragmentManager fm) {
        final FragmentTransaction tx = fm.beginTransaction();
        final String tag = TAG;
        if (null == fm.findFragmentByTag(tag)) {
            tx.add(new MessagesDialogFragment(), tag);
        }
        tx.commit();
    }

    public MessagesDialogFragment() {
        this.rtcc = Rtcc.instance();
        this.messageStore = CallMessenger.forCall(rtcc, rtcc.call().call);
        this.user = UsecaseBuilder.current();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rtcc.bus().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.universal_messages_dialog_title);
        builder.setIcon(R.drawable.universal_ic_close_black_24dp);
        builder.setView(R.layout.universal_dialog_messages);

        final AlertDialog dialog = builder.create();

        // show() runs before the findViewById calls below because AlertDialog installs the view
        // given to setView only once it is created, so those lookups depend on this order.
        dialog.show();
        final Window window = dialog.getWindow();
        // STATE_VISIBLE asks for the keyboard when the window gains focus. ADJUST_RESIZE shrinks
        // the window to make room for the keyboard instead of panning it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final View headerView = dialog
                .findViewById(android.R.id.icon);
        // The icon view may be absent. When present, tapping it dismisses the dialog.
        if (null != headerView) {
            headerView.setOnClickListener(new DismissClickListener(this));
        }

        sendButton = dialog
                .findViewById(R.id.universal_messages_send);
        sendButton.setOnClickListener(new FragmentClickListener(this));

        inputField = dialog
                .findViewById(R.id.universal_messages_input);
        // Caps typed and pasted text at the length given by the integer resource.
        inputField.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(getResources()
                        .getInteger(R.integer.universal_messages_max_input_length))
        });
        inputField.setOnEditorActionListener(this);
        inputField.setOnFocusChangeListener(this);
        inputField.addTextChangedListener(this);
        inputField.requestFocus();

        // Restores the draft that onDestroy saved and puts the cursor at its end.
        final String text = messageStore.lastText;
        if (null != text) {
            inputField.setText(text);
            inputField.setSelection(inputField.getText()
                    .length());
        }

        // Update text related UI
        afterTextChanged(inputField.getText());

        adapter = new MessageAdapter();
        layoutManager = new LinearLayoutManager(getActivity());
        // Items fill from the bottom of the list, so the newest messages sit next to the input
        // field.
        layoutManager.setStackFromEnd(true);
        recyclerView = dialog
                .findViewById(R.id.universal_messages_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        {
            // Scroll to end as needed
            final ScrollToEndObserver adapterObserver = new ScrollToEndObserver(
                    this);
            // The observer is registered before the restore below, so it also sees that initial
            // insertion.
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        adapter.clickListener = this;
        adapter.longClickListener = this;

        // Restore messages from store
        final List<Message> messages = new ArrayList<>(messageStore.messages);
        // Copies the store's list into the adapter and reports one range insert. For example, with
        // 3 stored messages and start at 0, the call is notifyItemRangeInserted(0, 3).
        if (!messages.isEmpty()) {
            final int start = adapter.messages.size();
            adapter.messages.addAll(messages);
            adapter.notifyItemRangeInserted(start, messages.size());
        }

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rtcc.bus().unregister(this);
        // inputField is null if the dialog was never built. An empty or absent draft is stored as
        // null, so onCreateDialog then skips the restore.
        final Editable msg = (null != inputField) ? inputField.getText() : null;
        messageStore.lastText = (TextUtils.isEmpty(msg)) ? null : msg.toString();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's send action is consumed. Returning false leaves other actions to
        // their default handling.
        if (EditorInfo.IME_ACTION_SEND == actionId) {
            sendMessage();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The send button is enabled only while the input holds text. onCreateDialog also calls
        // this once to set the initial state.
        sendButton.setEnabled(!TextUtils.isEmpty(s));
    }

    /**
     * Empty input is ignored. The store builds the Outgoing message, and the message is appended
     * at index size - 1. Clearing the text then fires afterTextChanged, which disables the send
     * button.
     */
    public final void sendMessage() {
        final Editable editable = inputField.getText();
        if (TextUtils.isEmpty(editable)) {
            return;
        }

        final Message.Outgoing messageSent = messageStore.sendMessage(editable.toString(),
                user);
        adapter.messages.add(messageSent);
        adapter.notifyItemInserted(adapter.messages.size() - 1);
        editable.clear();
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        // Posting the request to the view's queue lets it run after the focus change has finished.
        if (hasFocus) {
            v.post(new ShowKeyboardRunnable(v));
        }
    }

    /**
     * The bus calls this for each Incoming message while the fragment is registered. The message
     * counts as read because it is shown here at once.
     */
    @Subscribe
    public void onMessageReceivedEvent(Message.Incoming event) {
        event.read = true;
        adapter.messages.add(event);
        adapter.notifyItemInserted(adapter.messages.size() - 1);
    }
}
