/*
 * Exercises the proposition flow of a guest's call under Robolectric. An in-band RTCCPROPOSITION
 * message, built from the PROPOSITION template with a state filled in, makes the call screen show
 * a PropositionDialogFragment whose texts come from the use-case template in TEMPLATE. The guest's
 * buttons change the proposition's state on the simulated backend, which the tests poll through
 * state. A signature drawn on the pad is uploaded as a multipart PNG. The helpers look for the
 * dialog only among the screen's added fragments, so a dismissed dialog reads as null.
 */
package io.xoi.visionlive;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;
import com.lanmezo.universal.internal.proposition.SignatureView;
import com.lanmezo.universal.internal.ui.CallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Backend;
import host.Engine;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The use case's proposition, seen by the guest, accepted or cancelled, and signed. */
@RunWith(RobolectricTestRunner.class)
public class CallPropositionTest {
	/**
	 * Use-case fragment linking the call to proposition template 5, the id that TEMPLATE defines
	 * and that PROPOSITION names as usecase_proposition.
	 */
	private static final String USECASE = ",\"proposition\":5";
	/**
	 * The template's title and accept label are the texts the dialog shows; signature 1 goes with
	 * the signature step that the first test reaches after accepting.
	 */
	private static final String TEMPLATE = ",\"usecasePropositions\":[{\"id\":5,\"title\":\"Repair offer\",\"accept_label\":\"I agree\",\"signature\":1}]";
	/**
	 * %s takes the state, created or deleted; the id P1 is replaced with P2 where a second
	 * proposition is needed.
	 */
	private static final String PROPOSITION = "RTCCPROPOSITION{\"id\":\"P1\",\"state\":\"%s\",\"usecase_proposition\":5,\"guest_uid\":\"g\","
			+ "\"regular_fields\":[{\"name\":\"Price\",\"value\":\"120 EUR\"}],\"extra_fields\":[{\"name\":\"Ref\",\"value\":\"A-17\"}]}";

	@After
	public void stop() {
		Host.stop();
	}

	/** The guest sees the offer, accepts it (the backend is told), signs it and the signature is uploaded. */
	@Test
	public void guestAcceptsAndSignsTheProposition() throws Exception {
		CallActivity screen = InCall.guestJoins("", USECASE, TEMPLATE);
		Backend backend = Host.backend();
		// The proposition record exists on the backend before the message arrives, with state
		// created, so state(backend) has a record to read after the guest's click.
		backend.put("v1.7/external/propositions", "P1", AgentFixtures.json("{'state':'created'}"));
		Engine.sendInBand(String.format(PROPOSITION, "created"));
		Engine.settle();
		View dialog = dialogView(screen);
		assertEquals("Repair offer", text(dialog, R.id.universal_proposition_title));
		// Regular fields come first, then extra fields, each written as name: value and separated
		// by a blank line.
		assertEquals("Price: 120 EUR\n\nRef: A-17", text(dialog, R.id.universal_proposition_message));
		assertEquals("I agree", text(dialog, R.id.universal_proposition_accept));
		// The signature pad stays hidden until the offer is accepted.
		assertEquals(View.GONE, dialog.findViewById(R.id.universal_proposition_signature).getVisibility());

		dialog.findViewById(R.id.universal_proposition_accept).performClick();
		// The backend update is asynchronous; the settle after it lets the dialog switch to the
		// signature step before its title is read.
		Engine.await(() -> "accepted".equals(state(backend)));
		Engine.settle();
		assertEquals(screen.getString(R.string.universal_proposition_title_signature), text(dialog, R.id.universal_proposition_title));
		SignatureView pad = dialog.findViewById(R.id.universal_proposition_signature);
		assertEquals(View.VISIBLE, pad.getVisibility());
		// Confirm stays disabled while nothing is drawn on the pad.
		assertFalse("nothing signed yet", dialog.findViewById(R.id.universal_proposition_confirm).isEnabled());

		sign(pad);
		dialog.findViewById(R.id.universal_proposition_confirm).performClick();
		Engine.await(() -> backend.last("POST", "v1.7/external/propositions/P1/signature") != null);
		Engine.settle();
		String upload = backend.last("POST", "v1.7/external/propositions/P1/signature").bodyText();
		// The upload is checked as multipart text: the signature part's header, and the letters
		// PNG, which a PNG file's signature holds in ASCII.
		assertTrue(upload.contains("name=\"signature\"; filename=\"signature.png\""));
		assertTrue(upload.contains("PNG"));
		assertNull("the dialog closes", propositionDialog(screen));
		// Once the proposition is signed, the screen's use-case options no longer hold a pending
		// proposition.
		assertNull(screen.usecaseBuilder.options.proposition);
	}

	/** The guest cancels an offer (the backend is told); a later offer that the agent deletes closes by itself. */
	@Test
	public void guestCancelsThePropositionAndADeletedOneCloses() throws Exception {
		CallActivity screen = InCall.guestJoins("", USECASE, TEMPLATE);
		Backend backend = Host.backend();
		backend.put("v1.7/external/propositions", "P1", AgentFixtures.json("{'state':'created'}"));
		Engine.sendInBand(String.format(PROPOSITION, "created"));
		Engine.settle();
		dialogView(screen).findViewById(R.id.universal_proposition_deny).performClick();
		// The deny button sets the backend state to canceled; the settle then lets the dialog
		// close before it is looked up.
		Engine.await(() -> "canceled".equals(state(backend)));
		Engine.settle();
		assertNull(propositionDialog(screen));

		Engine.sendInBand(String.format(PROPOSITION, "created").replace("P1", "P2"));
		Engine.settle();
		// dialogView asserts that the second proposition is showing before the deleted state
		// arrives.
		dialogView(screen);
		// The same id P2 with state deleted must close the open dialog without any click.
		Engine.sendInBand(String.format(PROPOSITION, "deleted").replace("P1", "P2"));
		Engine.settle();
		assertNull(propositionDialog(screen));
	}

	private static String state(Backend backend) {
		JsonObject proposition = backend.get("v1.7/external/propositions", "P1");
		// Null when the backend record has no state field.
		return proposition.has("state") ? proposition.get("state").getAsString() : null;
	}

	private static DialogFragment propositionDialog(CallActivity screen) {
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			// isAdded excludes removed fragments, so a dismissed dialog counts as none.
			if (fragment instanceof PropositionDialogFragment && fragment.isAdded()) {
				return (DialogFragment) fragment;
			}
		}
		return null;
	}

	private static View dialogView(CallActivity screen) {
		DialogFragment dialog = propositionDialog(screen);
		// Fails unless the fragment exists and its dialog is showing; the returned view is the
		// fragment's content, where callers look up the ids.
		assertTrue("the proposition is shown", dialog != null && dialog.getDialog().isShowing());
		return dialog.getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A stroke of the finger across the pad. */
	private static void sign(SignatureView pad) {
		long now = SystemClock.uptimeMillis();
		// Down, move and up share the same down time, with event times 10 ms apart and metaState
		// 0, going from (10,10) through (60,40) to (120,30) as one stroke.
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 120, 30, 0));
	}
}
