/*
 * Confirm-click handler that reports only a language, never a name, to a callback that must be a
 * DisplayNameResultHandler.
 */
package app.ui.displayname;

import android.view.View;

import app.live.model.Language;
import app.live.model.Settings;

import com.lanmezo.universal.ui.UniversalDisplayName;

import java.util.List;
import java.util.Objects;

public final class SelectionConfirmListener implements View.OnClickListener {

	public final Settings.Enabled.LanguageISO6391 mode;
	public final List items;
	public final boolean required;
	public final UniversalDisplayName displayName;
	public final UniversalDisplayName.Callback callback;

	public SelectionConfirmListener(UniversalDisplayName displayName, Settings.Enabled.LanguageISO6391 mode, List items, final boolean required, UniversalDisplayName.Callback callback) {
		this.displayName = displayName;
		this.mode = mode;
		this.items = items;
		this.required = required;
		this.callback = callback;
	}

	@Override
	public final void onClick(View v) {
		UniversalDisplayName displayName = this.displayName;
		Settings.Enabled.LanguageISO6391 mode = this.mode;
		List items = this.items;
		final boolean required = this.required;
		final UniversalDisplayName.Callback callback = this.callback;

		// Fails fast with NullPointerException before any spinner access.
		Objects.requireNonNull(displayName);
		// A language is sent only when mode and items are set and required is true. Otherwise null
		// is sent.
		final boolean valid = mode != null && items != null && required;

		if (valid) {
			// The spinner position indexes items directly, so both must list the same entries in
			// the same order. Example: position 1 selects items.get(1).
			Language item = (Language) items.get(displayName.languageSpinner.getSelectedItemPosition());
			((DisplayNameResultHandler) callback).onDisplayNameResult(null, item);
		} else {
			((DisplayNameResultHandler) callback).onDisplayNameResult(null, null);
		}
	}
}
