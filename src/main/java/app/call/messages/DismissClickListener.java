/*
 * Click handler that dismisses the messages dialog fragment it was built with, whichever view was
 * clicked.
 */
package app.call.messages;

import android.view.View;

import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;

public class DismissClickListener implements View.OnClickListener {
	public final MessagesDialogFragment fragment;

	public DismissClickListener(final MessagesDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		fragment.dismiss();
	}
}
