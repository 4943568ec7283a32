/*
 * Click handler that asks the messages dialog fragment it holds to send its message, whichever
 * view was clicked.
 */
package app.call.messages;

import android.view.View;

import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;

public class FragmentClickListener implements View.OnClickListener {
	public final MessagesDialogFragment fragment;

	public FragmentClickListener(final MessagesDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		fragment.sendMessage();
	}
}
