/*
 * Checks that a guest's call whose use case turns on live translation shows the translation
 * settings, captions, caption time-outs, text sizes and the history sheet. Every test starts with
 * joinCall, which seeds the backend's spoken-language list and the reference, then hands Rx
 * computation work to the shared TestScheduler, so caption time-outs move only when a test
 * advances clock. Each UI action or engine event is followed by Engine.settle before anything is
 * asserted. stop removes the scheduler hook and the host after each test.
 */
package io.xoi.visionlive;

import android.app.Activity;
import android.app.Application;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonObject;
import com.lanmezo.universal.internal.ui.CallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.live.model.Settings;
import host.Backend;
import host.Engine;
import host.Host;
import host.Screens;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Live translation captions in a call. A guest joins the reference of a use case with live translation
 * (deep link), the agent's call comes through the ACD queue, and the call screen offers the translation settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTranslationTest {
	/** The use case's live translation settings, as the reference configuration carries them. */
	private static final String TRANSLATION = "\"live_translation\":1,\"caption_height\":40,\"caption_sentence_timeout\":3000,"
			+ "\"caption_colors\":[\"#FF0000\",\"#00FF00\"],\"attendee_language\":\"fr-FR\"";

	private final Application app = RuntimeEnvironment.getApplication();
	/** Drives the captions' time-outs. */
	private final TestScheduler clock = new TestScheduler();
	private Backend backend;

	@After
	public void stop() {
		// Removes the computation-scheduler handler joinCall installed, so the next test doesn't
		// inherit this test's clock.
		RxJavaPlugins.reset();
		Host.stop();
	}

	/** The settings panel's switch turns the engine's translation and the captions on and off. */
	@Test
	public void translationTurnsOnAndOffFromTheCallScreen() throws Exception {
		CallActivity screen = joinCall(TRANSLATION + ",\"transcript_history\":1", true);
		ViewGroup overlay = screen.findViewById(R.id.universal_live_sentences_container);
		screen.findViewById(R.id.universal_call_settings).performClick();
		Engine.settle();

		screen.findViewById(R.id.enable_translation).performClick();
		Engine.settle();
		// One click gives exactly one nStartTranslation call, and the overlay then holds one
		// child, the captions view.
		assertEquals(1, Engine.calls("nStartTranslation").size());
		assertEquals("the captions are shown", 1, overlay.getChildCount());
		// The case report must name live-translation as enabled; the same switch clicked again
		// below must report it disabled.
		InCall.awaitCaseReport("\"live-translation\"", "\"enabled\"");

		screen.findViewById(R.id.enable_translation).performClick();
		Engine.settle();
		assertEquals(1, Engine.calls("nStopTranslation").size());
		assertEquals("the captions are gone", 0, overlay.getChildCount());
		InCall.awaitCaseReport("\"live-translation\"", "\"disabled\"");
	}

	/**
	 * The sentences the engine translates appear as captions in the speaker's colour, the list follows them
	 * while they are live, and each goes after the use case's time-out.
	 */
	@Test
	public void translatedSentencesShowAsCaptionsUntilTheyTimeOut() throws Exception {
		CallActivity screen = joinCall(TRANSLATION + ",\"transcript_history\":1", true);
		startTranslation(screen);

		// Worked timing with caption_sentence_timeout 3000: Bonjour arrives at 0 ms and the second
		// sentence at 1000 ms, so at 2999 ms both remain, at 3000 Bonjour goes, and at 4000 the
		// second one goes.
		Engine.speak(1, "Bonjour");
		Engine.settle();
		assertEquals(List.of("Bonjour"), texts(screen, R.id.sentences));
		clock.advanceTimeBy(1000, TimeUnit.MILLISECONDS);
		Engine.speak(2, "Comment allez-vous ?");
		Engine.settle();
		assertEquals(List.of("Bonjour", "Comment allez-vous ?"), texts(screen, R.id.sentences));
		// the speakers' colours, from the use case's caption colours
		assertEquals(0xFF00FF00, caption(screen, 0).getCurrentTextColor());
		assertEquals(0xFFFF0000, caption(screen, 1).getCurrentTextColor());

		clock.advanceTimeBy(1999, TimeUnit.MILLISECONDS);
		Engine.settle();
		assertEquals(2, texts(screen, R.id.sentences).size());
		// This single millisecond reaches 3000 ms since Bonjour, so the time-out is not early by
		// even 1 ms.
		clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
		Engine.settle();
		assertEquals(List.of("Comment allez-vous ?"), texts(screen, R.id.sentences));
		clock.advanceTimeBy(1000, TimeUnit.MILLISECONDS);
		Engine.settle();
		// texts gives an empty list both when the captions list has no rows and when it is not on
		// screen.
		assertEquals(List.of(), texts(screen, R.id.sentences));
	}

	/**
	 * The settings panel shows the spoken language the backend lists (and the engine is told it); the
	 * captions take the use case's height and the text size chosen in the panel; the panel closes.
	 */
	@Test
	public void settingsPanelShowsTheSpokenLanguageAndTheSettingsTakeEffect() throws Exception {
		CallActivity screen = joinCall(TRANSLATION + ",\"transcript_history\":1", true);
		// The ninth nConnect argument carries the use case's attendee language, before translation
		// is started.
		assertEquals("fr-FR", Engine.last("nConnect").arg(8));
		startTranslation(screen);
		// The panel shows the backend's name for fr-FR rather than a built-in one, because
		// joinCall listed it readably.
		assertTrue(Screens.visibleTexts(screen).contains("Français (France)"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.open_history).getVisibility());

		Engine.speak(1, "Bonjour");
		Engine.settle();
		View captions = screen.findViewById(R.id.sentences);
		// The captions list's parent is the container sized from caption_height; that container's
		// parent gives the height the percentage applies to.
		View parent = (View) ((View) captions.getParent()).getParent();
		// For example, a 1000 px tall outer view gives 400 px for caption_height 40; the int cast
		// drops any fraction, so 999 px gives 399.
		assertEquals("40% of the screen", (int) (parent.getHeight() / 100.0 * 40), ((View) captions.getParent()).getLayoutParams().height);
		// Medium is the size expected before any choice in the panel, converted from sp to pixels;
		// 0.01 allows for float rounding.
		assertEquals(sp(screen, Settings.Enabled.FontSize.Medium.size), caption(screen, 0).getTextSize(), 0.01f);

		screen.findViewById(R.id.live_translation_size_large).performClick();
		Engine.settle();
		// The chosen size is marked selected, and the caption already shown is resized to Large.
		assertTrue(screen.findViewById(R.id.live_translation_size_large).isSelected());
		assertEquals(sp(screen, Settings.Enabled.FontSize.Large.size), caption(screen, 0).getTextSize(), 0.01f);

		screen.findViewById(R.id.close).performClick();
		Engine.settle();
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.universal_panel_setting_container)).getChildCount());
	}

	/**
	 * When the backend's list of spoken languages can't be read: the built-in list gives the language; a use
	 * case without transcript history hides the history button.
	 */
	@Test
	public void builtInLanguagesWhenTheBackendListFails() throws Exception {
		// false makes the backend serve an empty object for fr-FR, so the list can't be read;
		// transcript_history 0 hides the history button.
		CallActivity screen = joinCall(TRANSLATION + ",\"transcript_history\":0", false);
		assertEquals("fr-FR", Engine.last("nConnect").arg(8));
		screen.findViewById(R.id.universal_call_settings).performClick();
		Engine.settle();
		// This name comes from the built-in list, since the backend's name was never served.
		assertTrue(Screens.visibleTexts(screen).contains("French (France)"));
		assertEquals(View.GONE, screen.findViewById(R.id.open_history).getVisibility());
	}

	/** A use case without live translation: no languages are fetched and the call screen offers no translation settings. */
	@Test
	public void callWithoutTranslationOffersNoSettings() throws Exception {
		CallActivity screen = joinCall("\"live_translation\":0", true);
		assertEquals(View.GONE, screen.findViewById(R.id.universal_call_settings).getVisibility());
		// No spokenLanguages request reaches the backend when live_translation is 0.
		assertNull(backend.last("GET", "v3/spokenLanguages"));
	}

	/** The history sheet lists the past sentences, and closes when it is swiped away. */
	@Test
	public void historySheetListsPastSentencesAndCloses() throws Exception {
		CallActivity screen = joinCall(TRANSLATION + ",\"transcript_history\":1", true);
		startTranslation(screen);
		Engine.speak(1, "Bonjour");
		Engine.speak(2, "Au revoir");
		Engine.settle();
		// Both sentences started at the same instant, so advancing by exactly the 3000 ms time-out
		// removes both captions.
		clock.advanceTimeBy(3000, TimeUnit.MILLISECONDS);
		Engine.settle();
		assertEquals(List.of(), texts(screen, R.id.sentences));

		screen.findViewById(R.id.open_history).performClick();
		Engine.settle();
		// The history keeps sentences after their captions time out, in the order spoken.
		assertEquals(List.of("Bonjour", "Au revoir"), texts(screen, R.id.history_recyclerView));

		View sheet = screen.findViewById(R.id.history_bottomsheet_container);
		BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_HIDDEN);
		Engine.settle();
		// Hiding the sheet through its behaviour is where a swipe away ends; the history container
		// then holds no view.
		assertEquals(0, ((ViewGroup) screen.findViewById(R.id.universal_history_container)).getChildCount());
		screen.findViewById(R.id.open_history).performClick();
		Engine.settle();
		assertEquals("it opens again", List.of("Bonjour", "Au revoir"), texts(screen, R.id.history_recyclerView));
	}

	/**
	 * The guest opens the reference's link (use case with the given settings; the backend lists the spoken
	 * languages, or an unreadable list), grants the permissions, waits in the ACD queue until an agent takes the call:
	 * the call screen.
	 */
	private CallActivity joinCall(String translation, boolean languagesListed) throws Exception {
		backend = Host.startApp();
		// de-DE is always listed readably; only fr-FR, the attendee language, depends on
		// languagesListed.
		backend.put("v3/spokenLanguages", "de-DE", language("de-DE", "Deutsch (Deutschland)"));
		backend.put("v3/spokenLanguages", "fr-FR", languagesListed ? language("fr-FR", "Français (France)") : new JsonObject());
		// The use case's settings are appended as JSON fields after call_distribution, so
		// translation must be bare comma-separated fields without a leading comma.
		InCall.putReference("", ",\"call_distribution\":0," + translation, "", "", "", "");
		CallActivity screen = InCall.guestJoins();
		// Installed after the join, so only Rx computation work asked for from here on, such as
		// caption time-outs, waits for clock.advanceTimeBy.
		RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
		return screen;
	}

	/**
	 * Builds one spokenLanguages resource in JSON:API shape: a type plus attributes holding code
	 * and name.
	 */
	private static JsonObject language(String code, String name) {
		JsonObject attributes = new JsonObject();
		attributes.addProperty("code", code);
		attributes.addProperty("name", name);
		JsonObject language = new JsonObject();
		language.addProperty("type", "spokenLanguages");
		language.add("attributes", attributes);
		return language;
	}

	private static void startTranslation(CallActivity screen) {
		screen.findViewById(R.id.universal_call_settings).performClick();
		Engine.settle();
		screen.findViewById(R.id.enable_translation).performClick();
		Engine.settle();
	}

	/**
	 * Reads each child view of the RecyclerView, so only rows laid out count, not every adapter
	 * item; each child must be a TextView.
	 */
	private static List<String> texts(Activity screen, int listId) {
		List<String> texts = new ArrayList<>();
		RecyclerView list = screen.findViewById(listId);
		if (list != null) {
			for (int i = 0; i < list.getChildCount(); i++) {
				texts.add(((TextView) list.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * index counts laid-out rows from the top of the captions list.
	 */
	private static TextView caption(Activity screen, int index) {
		return (TextView) ((RecyclerView) screen.findViewById(R.id.sentences)).getChildAt(index);
	}

	/**
	 * Converts an sp size to pixels with the screen's display metrics, the unit getTextSize
	 * reports in.
	 */
	private static float sp(Activity screen, int size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, screen.getResources().getDisplayMetrics());
	}
}
