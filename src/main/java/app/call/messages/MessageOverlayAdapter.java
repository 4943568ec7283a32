/*
 * Feeds a RecyclerView overlay that shows incoming chat messages, followed by one quick-actions
 * row when the quick bar is enabled and at least one message is shown. The quick-bar flag and the
 * auto-hide timeout come from the use case's chat settings. scheduleHide posts clearRunnable on a
 * main-thread Handler. clearMessages flags and drops every message, notifies the removed rows and
 * the quick-bar change, and cancels any pending hide. The view holders cast their listeners to
 * CallActivity to reach its messenger, overlay and fragment manager. Quick actions either send a
 * canned reply or open the messages dialog, and both paths clear the overlay.
 */
package app.call.messages;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.call.AppContext;
import app.session.state.UsecaseBuilder;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;
import com.lanmezo.universal.internal.ui.CallActivity;

import io.xoi.visionlive.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MessageOverlayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A setting of 5 seconds gives 5000. With no chat settings the value is 0, and scheduleHide
     * then never posts an automatic clear.
     */
    public final long overlayTimeoutMillis;
    public final boolean quickBarEnabled;

    /**
     * Rows 0 to size-1 map directly onto this list. Only clearMessages removes entries here, and
     * any code that adds entries must send the matching RecyclerView notifications itself.
     */
    public final List<Message.Incoming> messages = new ArrayList<>();
    /**
     * It is bound to the main looper, so the delayed clear and its adapter notifications run on
     * the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel exactly the pending
     * clear.
     */
    public final Runnable clearRunnable = new Runnable() {
        @Override public void run() { clearMessages(); }
    };

    public ClickListener clickListener;
    public ActionListener actionListener;
    public QuickActionListener quickActionListener;

    public MessageOverlayAdapter(UsecaseBuilder builder) {
        final Usecase.ParticipantAttributes attributes = builder.usecase.attributes(builder.state);
        final Usecase.ChatSettings chatSettings = attributes != null ? attributes.getChat() : null;
        if (chatSettings != null) {
            quickBarEnabled = chatSettings.quickbar;
            overlayTimeoutMillis = TimeUnit.SECONDS.toMillis(chatSettings.messageOverlayTimeout);
        } else {
            quickBarEnabled = false;
            overlayTimeoutMillis = 0;
        }
    }

    /**
     * For example, 3 messages with the quick bar enabled give 4 rows: the messages at positions 0
     * to 2 and the bar at 3.
     */
    @Override public int getItemCount() { return messages.size() + (isQuickBarVisible() ? 1 : 0); }

    /**
     * The view type is the layout resource id itself, so onCreateViewHolder can inflate viewType
     * directly.
     */
    @Override public int getItemViewType(int position) {
        if (isMessagePosition(position)) {
            return R.layout.universal_item_message_overlay;
        }
        if (isQuickBarVisible() && position == getQuickBarPosition()) {
            return R.layout.universal_item_message_overlay_quick_actions;
        }
        throw new IllegalStateException();
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).bind(
                    isMessagePosition(position) ? messages.get(position) : null,
                    clickListener,
                    actionListener);
        } else if (holder instanceof QuickActionsViewHolder) {
            ((QuickActionsViewHolder) holder).bind(isQuickBarVisible(), quickActionListener);
        } else {
            throw new IllegalStateException();
        }
    }

    @NonNull
    @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View root = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        if (viewType == R.layout.universal_item_message_overlay) {
            return new MessageViewHolder(root);
        } else if (viewType == R.layout.universal_item_message_overlay_quick_actions) {
            return new QuickActionsViewHolder(root);
        } else {
            return null;
        }
    }

    /**
     * Detaches click handlers and drops the message and listener references so that pooled holders
     * do not keep them alive.
     */
    @Override public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).recycle();
        } else if (holder instanceof QuickActionsViewHolder) {
            ((QuickActionsViewHolder) holder).recycle();
        }
    }

    public void cancelScheduledHide() {
        handler.removeCallbacks(clearRunnable);
    }

    /**
     * Notifies the quick bar row change, given whether it was visible before the last change.
     */
    public final void updateQuickBar(boolean isQuickBarVisible) {
        // The argument is the visibility captured before the change, and it is compared with the
        // current one. When the bar appears a row is inserted, and when it disappears a row is
        // removed, at the bar's position after the change.
        if (!isQuickBarVisible && isQuickBarVisible()) {
            notifyItemInserted(getQuickBarPosition());
        } else if (isQuickBarVisible && !isQuickBarVisible()) {
            // After clearMessages has emptied the list, getQuickBarPosition returns 0, which is
            // where the bar row sits once the message rows are gone.
            notifyItemRangeRemoved(getQuickBarPosition(),1);
        } else if (isQuickBarVisible != isQuickBarVisible()) {
            notifyItemRangeChanged(getQuickBarPosition(), 1, null);
        }
    }

    /**
     * The quick bar always follows the last message row.
     */
    public final int getQuickBarPosition() {
        return messages.size() + 0;
    }

    public final boolean isMessagePosition(int position) {
        return position < messages.size();
    }

    public void clearMessages() {
        if (messages.isEmpty()) {
            return;
        }
        // Visibility has to be captured first because it depends on the list being non-empty, and
        // it is always false after the clear. With 3 messages and the bar on, rows 0 to 2 are
        // removed first, then the bar row at 0.
        final boolean isQuickBarVisible = isQuickBarVisible();
        final int messageCount = messages.size();
        for (Message.Incoming message : messages) {
            message.cleared = true;
        }
        messages.clear();
        notifyItemRangeRemoved(0, messageCount);
        updateQuickBar(isQuickBarVisible);
        // Nothing is left to hide, so any pending timer is dropped.
        cancelScheduledHide();
    }

    /**
     * Each call restarts the countdown, and removing the old callback first keeps at most one
     * clear pending.
     */
    public void scheduleHide() {
        cancelScheduledHide();
        if (messages.isEmpty()) {
            return;
        }
        if (overlayTimeoutMillis > 0) {
            handler.postDelayed(clearRunnable, overlayTimeoutMillis);
        }
    }

    public final boolean isQuickBarVisible() {
        return quickBarEnabled && !messages.isEmpty();
    }

    /**
     * Orders messages by ascending timestamp. It uses explicit comparisons rather than subtracting
     * the long values, which could overflow when cast to an int result.
     */
    public static final Comparator<? super Message.Incoming> timeComparator =
            new Comparator<Message.Incoming>() {
                @Override public int compare(Message.Incoming lhs, Message.Incoming rhs) {
                    return lhs.timestamp < rhs.timestamp ? -1 :
                            lhs.timestamp == rhs.timestamp ? 0 : 1;
                }
            };

    public static class QuickActionsViewHolder extends RecyclerView.ViewHolder {

        public final View root;
        public final View positiveButton;
        public final View negativeButton;
        public final View replyButton;
        public QuickActionListener quickActionListener;

        public QuickActionsViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            positiveButton = itemView.findViewById(R.id.universal_messages_quick_action_positive);
            negativeButton = itemView.findViewById(R.id.universal_messages_quick_action_negative);
            replyButton = itemView.findViewById(R.id.universal_messages_quick_action_reply);
        }

        /**
         * Button handlers are attached only when a listener is supplied. A row that is not visible
         * collapses with GONE and takes no space.
         */
        void bind(boolean visible, QuickActionListener quickActionListener) {
            if (quickActionListener != null) {
                positiveButton.setOnClickListener(positiveClickHandler);
                negativeButton.setOnClickListener(negativeClickHandler);
                replyButton.setOnClickListener(replyClickHandler);
                this.quickActionListener = quickActionListener;
            }
            root.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Listeners are cleared only if bind attached them, and the null reference then also
         * disables the shared handlers.
         */
        void recycle() {
            if (quickActionListener != null) {
                positiveButton.setOnClickListener(null);
                negativeButton.setOnClickListener(null);
                replyButton.setOnClickListener(null);
                quickActionListener = null;
            }
        }

        /**
         * Sends the localized positive text as an ordinary chat message, then dismisses the
         * overlay. The listener must be a CallActivity or the cast fails.
         */
        public final View.OnClickListener positiveClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quickActionListener == null) {
                    return;
                }
                final CallActivity activity = (CallActivity) quickActionListener;
                activity.messenger.sendMessage(activity.getString(R.string.universal_messages_quick_action_positive), activity.builder);
                activity.messageOverlay.clearMessages();
            }
        };

        /**
         * Same as the positive action, with the negative text.
         */
        public final View.OnClickListener negativeClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quickActionListener == null) {
                    return;
                }
                final CallActivity activity = (CallActivity) quickActionListener;
                activity.messenger.sendMessage(activity.getString(R.string.universal_messages_quick_action_negative), activity.builder);
                activity.messageOverlay.clearMessages();
            }
        };

        /**
         * Sends nothing: it dismisses the overlay and opens the full messages dialog so the user
         * can type a reply.
         */
        public final View.OnClickListener replyClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quickActionListener == null) {
                    return;
                }
                final CallActivity activity = (CallActivity) quickActionListener;
                activity.messageOverlay.clearMessages();
                MessagesDialogFragment.show(activity.getSupportFragmentManager());
            }
        };
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;

        public Message.Incoming message;
        public ActionListener actionListener;
        public ClickListener clickListener;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);
        }

        /**
         * The message's content is read right away, so the message passed in must be non-null.
         */
        void bind(Message.Incoming message,
                  ClickListener clickListener,
                  MessageOverlayAdapter.ActionListener actionListener) {
            this.message = message;
            textView.setText(message.content);
            if (clickListener != null) {
                textView.setOnClickListener(messageClickHandler);
                this.clickListener = clickListener;
            }
            if (actionListener != null) {
                textView.setOnLongClickListener(messageLongClickHandler);
                this.actionListener = actionListener;
            }
        }

        void recycle() {
            if (clickListener != null) {
                textView.setOnClickListener(null);
                clickListener = null;
            }
            if (actionListener != null) {
                textView.setOnLongClickListener(null);
                actionListener = null;
            }
            textView.setText(null);
            message = null;
        }

        public final View.OnClickListener messageClickHandler = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Taps are ignored when the holder is unbound, has no listener, is detached from
                // the adapter (NO_POSITION, for example during a removal animation), or the text
                // has a selection, where TextView reports -1 for no selection.
                if (message == null ||
                        clickListener == null ||
                        getAdapterPosition() == RecyclerView.NO_POSITION ||
                        textView.getSelectionStart() != -1 ||
                        textView.getSelectionEnd() != -1) {
                    return;
                }
                // A tap on a message swaps the overlay for the full messages dialog.
                final CallActivity listener = (CallActivity) clickListener;
                listener.messageOverlay.clearMessages();
                MessagesDialogFragment.show(listener.getSupportFragmentManager());
            }
        };

        public final View.OnLongClickListener messageLongClickHandler = new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // The same guards as for a tap apply, but here false is returned so the long press
                // is not consumed.
                if (message == null ||
                        actionListener == null ||
                        getAdapterPosition() == RecyclerView.NO_POSITION ||
                        textView.getSelectionStart() != -1 ||
                        textView.getSelectionEnd() != -1) {
                    return false;
                }
                final CallActivity listener = (CallActivity) actionListener;
                final Context context = listener.getApplicationContext();
                // Copies the message text through the application context and confirms with a
                // short toast. Returning true consumes the press so that no click follows.
                AppContext.copyToClipboard(context, message.content);
                Toast.makeText(context, R.string.universal_messages_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                return true;
            }
        };
    }

    public interface QuickActionListener {}

    public interface ActionListener {}

    public interface ClickListener {}
}
