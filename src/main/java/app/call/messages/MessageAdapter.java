/*
 * Displays chat messages from a public list in a RecyclerView, using the message layout id as the
 * view type. Rows are created in onCreateViewHolder and filled by MessageViewHolder.bind with the
 * adapter's current listeners. When a row is recycled, unbind clears it so a reused row keeps no
 * old handler or message. Incoming and outgoing messages differ in text alignment and background
 * color. Incoming ones show the sender name, plus the capitalized role for guest or host. A long
 * press on the text copies the content to the clipboard and shows a toast, reaching the context
 * through the listener cast to MessagesDialogFragment.
 */
package app.call.messages;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.call.AppContext;

import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;

import io.xoi.visionlive.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Adapter for the chat messages.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Read by position on every bind and count; code that changes it must notify the adapter so
	 * rows match.
	 */
	public final List<Message> messages = new ArrayList<>();
	/**
	 * Passed to each holder on bind; if one is null at bind time, that row gets no handler for it,
	 * since a fresh or recycled holder has none installed.
	 */
	public ItemClickListener clickListener;
	public ItemLongClickListener longClickListener;

	@Override
	public int getItemCount() {
		return messages.size();
	}

	@Override
	public int getItemViewType(int position) {
		final Message message = messages.get(position);
		if (message != null) {
			return R.layout.universal_item_message;
		} else {
			return -1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
		final Message message = messages.get(position);
		messageViewHolder.bind(message, clickListener, longClickListener);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(viewType, parent, false);
		// Only the message layout gets a holder; any other view type leaves null.
		if (viewType == R.layout.universal_item_message) {
			viewHolder = new MessageViewHolder(v);
		}

		return viewHolder;
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		((MessageViewHolder) holder).unbind();
	}

	/**
	 * Neither interface declares methods; the handlers cast the stored listener to
	 * MessagesDialogFragment to use it.
	 */
	public interface ItemClickListener {
	}

	public interface ItemLongClickListener {
	}

	public static class MessageViewHolder extends RecyclerView.ViewHolder {
		/**
		 * VIEW_TYPE is not the value getItemViewType returns; the adapter uses the layout id.
		 */
		public static final int VIEW_TYPE = 0;
		public final TextView nameView;
		public final TextView messageText;
		public final TextView timeView;
		public final LinearLayout messageBox;

		public Message message;
		public ItemClickListener clickListener;
		public ItemLongClickListener longClickListener;
		@SuppressWarnings("FieldCanBeLocal")
		public final View.OnClickListener clickHandler = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// getAdapterPosition() returns -1 once the holder is no longer bound to a position, so
				// stale clicks are ignored.
				if (message != null && clickListener != null && getAdapterPosition() != -1) {
					// ignore clicks while text is being selected
					if (messageText.getSelectionStart() == -1 && messageText.getSelectionEnd() == -1) {
						Objects.requireNonNull((MessagesDialogFragment) clickListener);
					}
				}
			}
		};

		@SuppressWarnings("FieldCanBeLocal")
		public final View.OnLongClickListener longClickHandler = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				if (message != null && longClickListener != null && getAdapterPosition() != -1) {
					// ignore long clicks while text is being selected
					if (messageText.getSelectionStart() == -1 && messageText.getSelectionEnd() == -1) {

						// getActivity() is non-null only while the fragment is attached, so this
						// path depends on that.
						final Context context = ((MessagesDialogFragment) longClickListener).getActivity()
								.getApplicationContext();
						AppContext.copyToClipboard(context, message.content);
						Toast.makeText(context, R.string.universal_messages_copied_to_clipboard,
								Toast.LENGTH_SHORT).show();
						// Returning true consumes the long press, so the view does not also
						// deliver a click for it.
						return true;
					}
				}
				// false leaves the long press to the view itself, as when text is selected or the
				// holder is unbound.
				return false;

			}
		};

		public MessageViewHolder(final View containerView) {
			super(containerView);
			messageBox = containerView.findViewById(R.id.message_box);
			nameView = containerView.findViewById(R.id.universal_name);
			messageText = containerView.findViewById(R.id.universal_textview);
			timeView = containerView.findViewById(R.id.universal_time);
			messageText.getCurrentTextColor();
		}

		void bind(final Message message, final ItemClickListener clickListener,
				final ItemLongClickListener longClickListener) {
			this.message = message;
			messageText.setText(message.content);
			if (clickListener != null) {
				messageText.setOnClickListener(clickHandler);
				this.clickListener = clickListener;
			}
			if (longClickListener != null) {
				messageText.setOnLongClickListener(longClickHandler);
				this.longClickListener = longClickListener;
			}

			final java.text.DateFormat dateFormat = new SimpleDateFormat("HH:mm");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			final Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(message.timestamp);
			// This default zone replaces the UTC zone before formatting, so the time shows in the
			// device's local time; for example, timestamp 0 in a zone at UTC+2 shows 02:00.
			dateFormat.setTimeZone(TimeZone.getDefault());
			String dateString = dateFormat.format(cal.getTime());
			timeView.setText(dateString);

			messageText.setTextColor(Color.parseColor("#171717"));

			// Only the first letter is upper-cased: "guest" becomes "Guest", and a null or empty
			// role stays empty.
			String role = "";
			if (message.role != null && message.role.length() > 0) {
				role = message.role.substring(0, 1).toUpperCase() + message.role.substring(1);
			}
			if (message instanceof Message.Incoming) {
				// Any other role, null or the text "null" included, shows the name alone.
				if ("guest".equals(message.role) || "host".equals(message.role)) {
					nameView.setText(message.name + " (" + role + ")");
				} else {
					nameView.setText(message.name);
				}

				// Gravity and background are set only in the two branches, so a message that is
				// neither incoming nor outgoing keeps whatever the reused row last showed.
				messageText.setGravity(Gravity.START);
				messageBox.setBackgroundColor(Color.parseColor("#d9d9d9")); // gray
			} else if (message instanceof Message.Outgoing) {
				messageText.setGravity(Gravity.END);
				messageBox.setBackgroundColor(Color.parseColor("#e5f2ff")); // blue

			}
		}

		/**
		 * Removes only the handlers this holder installed, then clears the text and message so a
		 * recycled row holds no stale content.
		 */
		void unbind() {
			if (clickListener != null) {
				messageText.setOnClickListener(null);
				this.clickListener = null;
			}
			if (longClickListener != null) {
				messageText.setOnLongClickListener(null);
				this.longClickListener = null;
			}
			messageText.setText(null);
			this.message = null;
		}
	}
}
