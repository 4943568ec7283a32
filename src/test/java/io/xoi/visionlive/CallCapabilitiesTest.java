/*
 * Checks the capabilities exchange. Nothing is sent until the other side asks with a request id.
 * The answer carries that id, and each later change carries it too. After a cancel with the same
 * id, no more updates are sent. Sharing a picture is the change used to trigger updates, and the
 * json helper strips the message code so the JSON after it can be parsed.
 */
package io.xoi.visionlive;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.Engine;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What this side can do, told to the other side when it asks and whenever it changes. */
@RunWith(RobolectricTestRunner.class)
public class CallCapabilitiesTest {
	@After
	public void stop() {
		Host.stop();
	}

	/** The other side asks: it gets the capabilities, then each change with its request id, until it cancels. */
	@Test
	public void capabilitiesAreAnsweredThenFollowedUntilCancelled() throws Exception {
		InCall.guestJoins("", "", "");
		Engine.settle();
		// Settling first means the empty list shows that nothing is sent unprompted, and not just
		// that nothing has gone out yet.
		assertTrue("nothing is told before the other side asks", InCall.sent("RTCC_CAPABILITIES").isEmpty());

		Engine.sendInBand("RTCC_CAPABILITIES_REQUEST{\"id\":\"c1\"}");
		Engine.settle();
		List<String> sent = InCall.sent("RTCC_CAPABILITIES");
		assertEquals(1, sent.size());
		JsonObject response = json(sent.get(0), "RTCC_CAPABILITIES_RESPONSE");
		assertEquals("c1", response.get("requestId").getAsString());
		assertTrue(response.getAsJsonArray("capabilities").toString(), response.getAsJsonArray("capabilities").size() > 0);

		// a picture shown here takes the camera's tools away
		Engine.sharePicture(320, 240, Color.RED);
		Engine.settle();
		List<String> updates = InCall.sent("RTCC_CAPABILITIES_UPDATE");
		assertTrue(updates.size() > 0);
		for (String message : updates) {
			JsonObject update = json(message, "RTCC_CAPABILITIES_UPDATE");
			assertEquals("c1", update.get("requestId").getAsString());
			// Every update must add exactly "ns" and remove at least "zo".
			assertEquals("[\"ns\"]", update.getAsJsonArray("add").toString());
			assertTrue(update.getAsJsonArray("remove").toString().contains("\"zo\""));
		}

		Engine.sendInBand("RTCC_CAPABILITIES_CANCEL{\"id\":\"c1\"}");
		// The cancel is sent before the picture is stopped, so the stop, which would otherwise
		// produce a new update, produces none.
		Engine.stopPicture();
		Engine.settle();
		// Comparing against the list captured earlier proves that no update was added after the
		// cancel.
		assertEquals("no update after the cancel", updates, InCall.sent("RTCC_CAPABILITIES_UPDATE"));
	}

	/**
	 * Checks that the message starts with the code followed by "{", then parses the rest as JSON.
	 * For example, RTCC_CAPABILITIES_RESPONSE{"requestId":"c1"} has its first 27 characters cut
	 * off, which leaves {"requestId":"c1"}.
	 */
	private static JsonObject json(String message, String code) {
		assertTrue(message, message.startsWith(code + "{"));
		return JsonParser.parseString(message.substring(code.length())).getAsJsonObject();
	}
}
