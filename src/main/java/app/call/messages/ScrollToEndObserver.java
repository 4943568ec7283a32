package app.call.messages;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;

/**
 * This is an internal AdapterDataObserver to scroll to the bottom of the
 * RecyclerView when new items are added to its Adapter
 */
public class ScrollToEndObserver extends RecyclerView.AdapterDataObserver {
	public final MessagesDialogFragment fragment;

	public ScrollToEndObserver(final MessagesDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemRangeInserted(int positionStart, int itemCount) {
		// A result of -1 from findLastVisibleItemPosition() stops the scroll.
		if (fragment.layoutManager.findLastVisibleItemPosition() == -1) {
			return;
		}

		// Scrolls to the last item, index count minus one.
		int itemId = fragment.adapter.getItemCount() - 1;
		fragment.recyclerView.scrollToPosition(itemId);
	}
}
