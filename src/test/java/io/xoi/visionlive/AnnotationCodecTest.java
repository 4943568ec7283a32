/*
 * Tests EventMessageMapper by looping it back on itself: annotations pushed into the drawn subject
 * come out as text on annotatedEvents, and that text fed into messageSubject comes back decoded on
 * inBandMessages. Local annotations carry SenderId.Empty and return signed as SenderId.Remote with
 * the id supplier's value, 5. The expected strings show the format: '@', the sender, the
 * annotation id, then lettered fields such as N, P, S, R and C, or D for a removal.
 */
package io.xoi.visionlive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.annotation.AnnotationView;
import app.annotation3.AnnotationCommand;
import app.annotation3.AnnotationId;
import app.annotation3.AnnotationParameters;
import app.annotation3.AnnotationPosition;
import app.annotation3.AnnotationRotation;
import app.annotation3.AnnotationScale;
import app.annotation3.Color2;
import app.annotation3.ResourceId;
import app.annotation3.SenderId;
import app.annotation3.TextParameters;
import app.event.codec.EventMessageMapper;
import io.reactivex.rxjava3.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;

/** The in-band annotation codec (EventMessageMapper): what one side sends, the other side decodes. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationCodecTest {
	/**
	 * Annotations drawn here carry no sender, and the mapper fills one in.
	 */
	private static final SenderId LOCAL = SenderId.Empty.INSTANCE;

	/**
	 * This is the mapper's source of drawn annotations; the test pushes into it to stand for
	 * drawing on this side.
	 */
	private final PublishSubject<AnnotationCommand> drawn = PublishSubject.create();
	/** Our side, signing with participant id 5. */
	private final EventMessageMapper mapper = new EventMessageMapper(() -> drawn, () -> 5);
	/**
	 * Both lists keep one side's output in order, so the last entry is the one produced by the
	 * latest call.
	 */
	private final List<String> sent = new ArrayList<>();
	private final List<AnnotationParameters> received = new ArrayList<>();

	{
		// The subscriptions are made in an instance initializer, so each test gets fresh lists
		// that are already listening.
		mapper.annotatedEvents.subscribe(message -> sent.add(message.message));
		mapper.inBandMessages.subscribe(received::add);
	}

	private static AnnotationParameters params(SenderId sender, AnnotationId id, boolean delete, ResourceId resource, AnnotationPosition position,
			AnnotationPosition line, AnnotationScale scale, AnnotationRotation rotation, Color2 color, TextParameters text) {
		// The second constructor argument is false in every annotation these tests build.
		return new AnnotationParameters(sender, false, id, delete, resource, position, line, scale, rotation, color, text);
	}

	/** Sends what was drawn here, hands the message to a receiver, and returns what the receiver decoded. */
	private AnnotationParameters roundTrip(AnnotationParameters drawnHere) {
		// sent is read right after onNext returns, so the encoded message has to be there by then.
		drawn.onNext(new AnnotationCommand(true, true, drawnHere));
		String message = sent.get(sent.size() - 1);
		// Our own message is fed back as if it came from the other side, so the decoded sender is
		// the 5 we sign with.
		mapper.messageSubject.onNext(new AnnotationView.InbandMessage(message));
		return received.get(received.size() - 1);
	}

	@Test
	public void everyKindOfAnnotationComesBackAsItWasDrawnSignedWithTheSender() {
		// Every result comes back with this sender, whatever the local side put in.
		SenderId us = new SenderId.Remote(5);
		AnnotationPosition at = new AnnotationPosition(0.25, 0.5);
		Color2 green = new Color2("00FF00");

		// a sticker turned left: the rotation travels as 0..359
		assertEquals(params(us, new AnnotationId.Specific(12), false, new ResourceId(3), at, null, new AnnotationScale(150), new AnnotationRotation(270), green, null),
				roundTrip(params(LOCAL, new AnnotationId.Specific(12), false, new ResourceId(3), at, null, new AnnotationScale(150), new AnnotationRotation(-90), green, null)));
		// On the wire, 5 is the sender and 12 the id, N3 the resource, P250_500 the position in
		// thousandths (0.25, 0.5), S150 the scale, R270 the rotation (-90 + 360) and C the colour.
		assertEquals("@512N3P250_500S150R270C00FF00", sent.get(0));
		// a stroke point; a scale of 100 % is the default and is left out
		assertEquals(params(us, new AnnotationId.Specific(3), false, null, null, at, null, null, green, null),
				roundTrip(params(LOCAL, new AnnotationId.Specific(3), false, null, null, at, new AnnotationScale(100), null, green, null)));
		// a text label, then a message after it
		TextParameters text = new TextParameters(new AnnotationPosition(0.6, 0.7), "Turn this valve");
		// A text label keeps both its own position and its text through the round trip.
		assertEquals(params(us, new AnnotationId.Specific(4), false, null, at, null, null, null, green, text),
				roundTrip(params(LOCAL, new AnnotationId.Specific(4), false, null, at, null, null, null, green, text)));
		// removing one, and removing all
		assertEquals(params(us, new AnnotationId.Specific(4), true, null, null, null, null, null, null, null),
				roundTrip(params(LOCAL, new AnnotationId.Specific(4), true, null, at, null, null, null, green, null)));
		// Removing everything uses the empty annotation id, and, like a single removal, it comes
		// back with no position, colour or other field.
		assertEquals(params(us, AnnotationId.Empty.INSTANCE, true, null, null, null, null, null, null, null),
				roundTrip(params(LOCAL, AnnotationId.Empty.INSTANCE, true, null, null, null, null, null, null, null)));
		// The remove-all message is just the sender, '*' in place of an id, and D.
		assertEquals("@5*D", sent.get(sent.size() - 1));
	}

	/**
	 * The first two messages fail to decode and produce nothing; the third, which has no leading
	 * @, still decodes as sender 2, annotation 7, at position 100_200 in thousandths, which is
	 * (0.1, 0.2).
	 */
	@Test
	public void aMessageThatCannotBeDecodedIsDroppedAndTheNextOneStillArrives() {
		mapper.messageSubject.onNext(new AnnotationView.InbandMessage("@2xP100_100"));
		mapper.messageSubject.onNext(new AnnotationView.InbandMessage("@27C12"));
		mapper.messageSubject.onNext(new AnnotationView.InbandMessage("27P100_200"));

		// Exactly one result shows that the failed messages left nothing behind, not even a
		// partial annotation.
		assertEquals(1, received.size());
		assertEquals(params(new SenderId.Remote(2), new AnnotationId.Specific(7), false, null, new AnnotationPosition(0.1, 0.2), null, null, null, null, null),
				received.get(0));
	}
}
