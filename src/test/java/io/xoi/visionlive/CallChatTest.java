/*
 * Tests a call's chat from the guest's side. receive plays a message from the agent, and the tests
 * check both the overlay and the chat dialog. The overlay shows incoming messages with quick
 * answers and hides them after the use case's time-out. The dialog lists every message, sends what
 * is typed and copies a message on a long press. texts reads the rows that are currently shown,
 * while contents reads the adapter's full list.
 */
package io.xoi.visionlive;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;
import com.lanmezo.universal.internal.ui.CallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.call.messages.MessageAdapter;
import host.Engine;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat of a call. */
@RunWith(RobolectricTestRunner.class)
public class CallChatTest {
	@After
	public void stop() {
		Host.stop();
	}

	/**
	 * A message of the other side shows in the overlay with its quick actions; a quick answer is sent on the data
	 * channel and told to the case report; a later message hides after the use case's time-out.
	 */
	@Test
	public void incomingMessagesShowInTheOverlayWithQuickAnswers() throws Exception {
		// The fragment sets a 5-second overlay time-out and turns the quick bar on.
		CallActivity screen = InCall.guestJoins(",\"chat_message_overlay_timeout\":5,\"chat_quickbar\":1", "", "");
		RecyclerView overlay = screen.findViewById(R.id.universal_message_overlay);

		receive("Can you see the label?");
		assertEquals(List.of("Can you see the label?"), texts(overlay));
		overlay.findViewById(R.id.universal_messages_quick_action_positive).performClick();
		Engine.settle();
		String positive = screen.getString(R.string.universal_messages_quick_action_positive);
		assertEquals(List.of("RTCCMSGCHAT{\"msg\":\"" + positive + "\",\"role\":\"guest\"}"), InCall.sent("RTCCMSGCHAT"));
		// Answering a message also takes it off the overlay.
		assertEquals(0, overlay.getChildCount());
		InCall.awaitCaseReport("\"chat-message-sent\"");

		receive("Thanks");
		assertEquals(List.of("Thanks"), texts(overlay));
		// After 4 seconds the message is still shown. One more second reaches the 5-second
		// time-out, and the overlay is empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(List.of("Thanks"), texts(overlay));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, overlay.getChildCount());
	}

	/**
	 * The chat dialog (opened from a message in the overlay) lists the call's messages, sends what is typed, and
	 * copies a message on a long press.
	 */
	@Test
	public void chatDialogSendsAndCopiesMessages() throws Exception {
		CallActivity screen = InCall.guestJoins(",\"chat_message_overlay_timeout\":5,\"chat_quickbar\":1", "", "");
		RecyclerView overlay = screen.findViewById(R.id.universal_message_overlay);
		receive("Hello, I am Ann");
		// Clicking a message in the overlay is what opens the chat dialog, which is then found by
		// its tag.
		overlay.getChildAt(0).findViewById(android.R.id.text1).performClick();
		Engine.settle();

		DialogFragment chat = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(MessagesDialogFragment.TAG);
		EditText input = chat.getDialog().findViewById(R.id.universal_messages_input);
		input.setText("Hi Ann");
		chat.getDialog().findViewById(R.id.universal_messages_send).performClick();
		Engine.settle();
		assertEquals(List.of("RTCCMSGCHAT{\"msg\":\"Hi Ann\",\"role\":\"guest\"}"), InCall.sent("RTCCMSGCHAT"));
		RecyclerView list = chat.getDialog().findViewById(R.id.universal_messages_recyclerview);
		assertEquals(List.of("Hello, I am Ann", "Hi Ann"), contents(list));
		// Sending the message also clears the input.
		assertTrue(input.getText().toString().isEmpty());

		receive("Fine");
		// a message that names no role (as a web page may send) is listed too
		Engine.sendInBand("RTCCMSGCHAT{\"msg\":\"No role\",\"from\":\"" + InCall.AGENT_UID + "\"}");
		Engine.settle();
		assertEquals(List.of("Hello, I am Ann", "Hi Ann", "Fine", "No role"), contents(list));
		// The list is scrolled back to the top so the first message's row is laid out before
		// getChildAt(0) reads it.
		list.scrollToPosition(0);
		Engine.settle();
		list.getChildAt(0).findViewById(R.id.universal_textview).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Hello, I am Ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	private static void receive(String text) {
		// Sent as coming from the agent's uid with the role host, then settled so the message is
		// already shown when this returns.
		Engine.sendInBand("RTCCMSGCHAT{\"msg\":\"" + text + "\",\"from\":\"" + InCall.AGENT_UID + "\",\"role\":\"host\"}");
		Engine.settle();
	}

	/** The messages of the chat dialog's list, in their order. */
	private static List<String> contents(RecyclerView list) {
		List<String> texts = new ArrayList<>();
		for (Message message : ((MessageAdapter) list.getAdapter()).messages) {
			texts.add(message.content);
		}
		return texts;
	}

	/** The message texts a list shows (the text of each row's message view). */
	private static List<String> texts(RecyclerView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(android.R.id.text1);
			if (text == null) {
				text = list.getChildAt(i).findViewById(R.id.universal_textview);
			}
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}
}
