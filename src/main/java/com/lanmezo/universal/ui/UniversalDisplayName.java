/*
 * Compound view that inflates the display-name layout into itself. It exposes the layout's
 * spinner, text field, buttons and sub-layouts as public fields for the caller to wire up, and it
 * attaches no listeners itself.
 */
package com.lanmezo.universal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.live.model.Language;

import io.xoi.visionlive.R;

public class UniversalDisplayName extends LinearLayout {

	public Spinner languageSpinner;
	public EditText displayNameEdit;
	public Button okButton;
	public Button skipButton;
	public LinearLayout displayNameLayout;
	public LinearLayout liveTranslationLayout;

	/**
	 * Contract for reporting the entered name and the chosen spoken language; nothing in this
	 * class calls it.
	 */
	public interface Callback {
		void onDisplayNameResult(String displayName, Language spokenLanguage);
	}

	public UniversalDisplayName(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With this view as the root, the inflated children sit under it, so the lookups that
		// follow can find them.
		LinearLayout.inflate(context, R.layout.universal_activity_displayname, this);
		displayNameLayout = findViewById(R.id.displayname);
		liveTranslationLayout = findViewById(R.id.livetranslation_language);
		languageSpinner = findViewById(R.id.universal_spinner_language);
		displayNameEdit = findViewById(R.id.universal_displayame_edit);
		okButton = findViewById(R.id.universal_displayname_button_ok);
		skipButton = findViewById(R.id.universal_displayname_button_skip);
		// Gives the skip button a transparent background.
		skipButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	}
}
