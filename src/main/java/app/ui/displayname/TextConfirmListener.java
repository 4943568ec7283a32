/*
 * Confirm-click handler that sends the typed display name, plus a language when one is required,
 * to a callback that must be a DisplayNameResultHandler.
 */
package app.ui.displayname;

import android.view.View;

import app.live.model.Language;
import app.live.model.Settings;

import com.lanmezo.universal.ui.UniversalDisplayName;

import java.util.List;

public final class TextConfirmListener implements View.OnClickListener {

	public final Settings.Enabled.LanguageISO6391 mode;
	public final List items;
	public final boolean required;
	public final UniversalDisplayName displayName;
	public final UniversalDisplayName.Callback callback;

	public TextConfirmListener(UniversalDisplayName displayName, Settings.Enabled.LanguageISO6391 mode, List items, final boolean required, UniversalDisplayName.Callback callback) {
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

		// The raw text is sent without trimming. An empty string reaches the handler, which then
		// leaves the campaign unchanged.
		String value = displayName.displayNameEdit.getText().toString();
		// A language is sent only when mode and items are set and required is true. Otherwise null
		// is sent with the name.
		final boolean valid = mode != null && items != null && required;

		if (valid) {
			// The spinner position indexes items directly, so both must share order and size.
			// Example: position 0 selects items.get(0).
			Language item = (Language) items.get(displayName.languageSpinner.getSelectedItemPosition());
			((DisplayNameResultHandler) callback).onDisplayNameResult(value, item);
		} else {
			((DisplayNameResultHandler) callback).onDisplayNameResult(value, null);
		}
	}
}
