/*
 * End-to-end Robolectric tests of call annotations. Before each test, a guest joins a call whose
 * reference points the annotations URL at a catalogue served by the test backend, a first frame
 * from the other side lays out the video view, and the test waits until the annotation settings
 * report Ready. Touches are injected in thousandths of the annotation layer, and the in-band
 * messages the guest sends are read back through InCall. The other side's messages enter through
 * Engine.sendInBand, and Engine.settle lets them take effect before the layer's child views are
 * checked.
 */
package io.xoi.visionlive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.annotation.AnnotationPresenter;
import app.annotation3.OverlayCanvasView;
import app.call.AppContext;
import app.call.SpokenLanguagesProvider;
import app.settings.SettingsInteractor;
import host.Backend;
import host.Engine;
import host.Host;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Annotations on the shared video, in a call a guest joined by its link: drawn here and sent over the data channel,
 * received and drawn, cleared, driven by the other side's tool requests, with the stickers of the use case's catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsTest {
	/**
	 * Path under the backend's base URL where the catalogue document is served; the call reference
	 * builds the annotations URL from it.
	 */
	private static final String STICKERS = "annotations/stickers.json";
	/** The catalogue: entries 0 and 2 lack their drawing (the plain pointer), entry 1 is a 40x60 sticker in the colour. */
	private static final String CATALOGUE = "{\"res\":[{},{\"svg\":[\"<rect width='40' height='60' fill='#COLOR' stroke='#STROKE'/>\"],"
			+ "\"pcx\":50,\"pcy\":100,\"w\":40,\"h\":60},{\"w\":40,\"h\":60}]}";

	private Backend backend;
	private CallActivity screen;
	/** The other side's video, which the guest draws on. */
	private View video;
	/** The annotation layer laid over it. */
	private ViewGroup layer;

	@Before
	public void joinCall() throws Exception {
		backend = Host.startApp();
		// The document is put in place before the call starts, so the first fetch of the catalogue
		// finds it.
		backend.putDocument(STICKERS, JsonParser.parseString(CATALOGUE));
		// the guest's bar holds the erase button
		InCall.putReference("", ",'call_distribution':0", ",'bars':[10]", "", ",'annotations_url':'" + backend.baseUrl() + STICKERS + "'",
				",'buttons':[{'id':1,'name':'local-erase','position':1}],'bars':[{'id':10,'name':'mobile-bar','buttons':[1]}]");
		screen = InCall.guestJoins();
		// A first 640 x 480 frame from the other side gives the video view a size, and the touch
		// coordinates depend on that size.
		Engine.videoFrame(0, 640, 480, 0xFF336699);
		Engine.await(() -> screen.consumerView.getWidth() > 0);
		video = screen.consumerView;
		layer = screen.root;
		// the sticker catalogue is fetched in the background when the call screen builds its annotation layer
		AnnotationPresenter annotations = (AnnotationPresenter) ((SpokenLanguagesProvider) AppContext.getCurrent()).component.getAdvancedAnnotationsApi();
		// Waiting for Ready means the catalogue is loaded before any test sends or receives a
		// sticker.
		Engine.await(() -> annotations.interactor.getState().blockingFirst() instanceof SettingsInteractor.State.Ready);
	}

	@After
	public void tearDown() {
		// Undoes the computation scheduler override that the drawing test installs, so later tests
		// run on normal schedulers.
		RxJavaPlugins.reset();
		Host.stop();
	}

	/** Touches the video at a point given in thousandths of the annotation layer. */
	private void touch(int action, int x, int y) {
		// The event goes to the video view in its own coordinates, so thousandths of the layer
		// become pixels and are then shifted by the layer's screen position minus the video's; for
		// example, x 500 on a 1000 px layer at 0 with the video at 20 gives 480.
		int[] videoOnScreen = new int[2];
		int[] layerOnScreen = new int[2];
		video.getLocationOnScreen(videoOnScreen);
		layer.getLocationOnScreen(layerOnScreen);
		long time = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(time, time, action,
				x * layer.getWidth() / 1000f + layerOnScreen[0] - videoOnScreen[0], y * layer.getHeight() / 1000f + layerOnScreen[1] - videoOnScreen[1], 0));
		// Lets the work triggered by the touch run before the next touch or assertion.
		Engine.settle();
	}

	/** One gesture from down to up through points given in thousandths of the annotation layer. */
	private void stroke(int... thousandths) {
		// Values come in x, y pairs: the first point is the down, the last the up, and any between
		// are moves, so two points make a down and an up; a trailing odd value is ignored.
		int points = thousandths.length / 2;
		for (int i = 0; i < points; i++) {
			touch(i == 0 ? MotionEvent.ACTION_DOWN : i == points - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, thousandths[2 * i], thousandths[2 * i + 1]);
		}
	}

	/**
	 * Collects the layer's direct children of one type, in child order; nested views are not
	 * searched.
	 */
	private <T extends View> List<T> drawn(Class<T> type) {
		List<T> views = new ArrayList<>();
		for (int i = 0; i < layer.getChildCount(); i++) {
			if (type.isInstance(layer.getChildAt(i))) {
				views.add(type.cast(layer.getChildAt(i)));
			}
		}
		return views;
	}

	/** The sent messages of one gesture after the given count, in order. */
	private void assertSent(int since, String... messages) {
		assertEquals(Arrays.asList(messages), InCall.sentSince(since));
	}

	private void request(String json) {
		// Prefixes the JSON with the tool request marker, then lets the request take effect.
		Engine.sendInBand("RTCC_ANNOTATION_REQUEST" + json);
		Engine.settle();
	}

	/**
	 * A pointer sends its placement, its moves and a D when lifted; a long press while the other
	 * side holds its video drops catalogue entry 1; and a moving finger sends every stroke point.
	 */
	@Test
	public void drawingWithEachToolOnTheVideoIsSentToTheOtherSide() {
		// on the live video: a pointer, shown to the other side while the finger is down
		int count = Engine.received().size();
		// Down at 500,500, a move to 600,500 and an up at the same place, which sends no further
		// position.
		stroke(500, 500, 600, 500, 600, 500);
		// The pointer is resource 0 in the default colour; later messages carry only the new
		// position, and lifting ends with D.
		assertSent(count, "@00N0P500_500CE53935", "@00P600_500", "@00D");

		// the other side holds its video: a long press drops the first sticker of the catalogue
		Engine.sendInBand("RTCCSTARTEDHOLD");
		Engine.settle();
		TestScheduler clock = new TestScheduler();
		// From here on, the computation scheduler is the test clock, so the long-press delay
		// passes only when the clock is advanced.
		RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
		count = Engine.received().size();
		touch(MotionEvent.ACTION_DOWN, 500, 500);
		// 500 ms of test time pass while the finger is down, which makes the press long.
		clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
		Engine.settle();
		touch(MotionEvent.ACTION_UP, 500, 500);
		// Annotation id 1, the next after the pointer's 0, places catalogue entry 1, and nothing
		// more is sent on release.
		assertSent(count, "@01N1P500_500CE53935");
		assertEquals(1, drawn(ImageView.class).size());

		// and a finger that moves draws a stroke
		count = Engine.received().size();
		stroke(100, 100, 200, 100, 200, 300);
		// A stroke sends every point as an L message under id 2, each with its colour.
		assertSent(count, "@02L100_100CE53935", "@02L200_100CE53935", "@02L200_300CE53935");
		assertEquals(1, drawn(OverlayCanvasView.class).size());
	}

	/**
	 * The other side's sticker moves with P, grows with S, turns with R and disappears with D; a
	 * text label and a stroke are added as well.
	 */
	@Test
	public void annotationsFromTheOtherSideAreDrawnMovedScaledRotatedAndRemoved() {
		Engine.sendInBand("@12N1P500_500C00FF00");
		Engine.settle();
		ImageView sticker = drawn(ImageView.class).get(0);
		// The width before any scaling is the reference for the S200 check.
		int width = sticker.getLayoutParams().width;

		Engine.sendInBand("@12P250_750");
		Engine.sendInBand("@12S200");
		Engine.sendInBand("@12R90");
		Engine.settle();
		// A position places the pivot: P250_750 puts it at 25 % and 75 % of the layer, within one
		// pixel.
		assertEquals(layer.getWidth() * 0.25f, sticker.getX() + sticker.getPivotX(), 1f);
		assertEquals(layer.getHeight() * 0.75f, sticker.getY() + sticker.getPivotY(), 1f);
		assertTrue(sticker.getLayoutParams().width > 3 * width);
		assertEquals(90f, sticker.getRotation(), 0f);

		// T carries the label's position and its text, ending in |; the label also gets a
		// connector drawn on its own canvas view.
		Engine.sendInBand("@13P300_300C0000FFT500_200_Close this valve|");
		Engine.sendInBand("@14L100_100C0000FF");
		Engine.sendInBand("@14L200_200");
		Engine.settle();
		assertEquals("Close this valve", drawn(TextView.class).get(0).getText().toString());
		// the text's connector and the stroke
		assertEquals(2, drawn(OverlayCanvasView.class).size());
		// The whole layer is drawn once into an offscreen bitmap, so the drawing code of the
		// stroke, label and sticker actually runs.
		layer.draw(new Canvas(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888)));

		Engine.sendInBand("@12D");
		Engine.settle();
		// D for id 12 removes the sticker.
		assertEquals(0, drawn(ImageView.class).size());
	}

	/**
	 * The other side removes one stroke by its id, then clears everything with a remove-all that
	 * also takes the guest's own stroke.
	 */
	@Test
	public void oneAnnotationOrAllOfThemAreCleared() {
		Engine.sendInBand("@15L100_100C0000FF");
		Engine.sendInBand("@16L300_300C0000FF");
		Engine.sendInBand("@17N1P500_500C00FF00");
		Engine.settle();
		// Two L messages with different ids make two stroke views, and the N message makes one
		// sticker.
		assertEquals(2, drawn(OverlayCanvasView.class).size());

		// the other side removes one of its strokes
		Engine.sendInBand("@15D");
		Engine.settle();
		assertEquals(1, drawn(OverlayCanvasView.class).size());
		assertEquals(1, drawn(ImageView.class).size());

		// the other side clears all: its annotations and the guest's
		request("{\"mode\":\"draw\",\"params\":{\"color\":\"00FF00\"}}");
		stroke(100, 100, 200, 100);
		assertEquals(2, drawn(OverlayCanvasView.class).size());
		Engine.sendInBand("@1*D");
		Engine.settle();
		// No children are left: @1*D removed the guest's stroke as well as the other side's
		// annotations.
		assertEquals(0, layer.getChildCount());
	}

	@Test
	public void theEraseButtonClearsAllAnnotationsHereAndTellsTheOtherSide() {
		// the other side shares its screen, which enables the guest's erase button, and annotates it
		Engine.remoteShare(true);
		Engine.shareFrame(640, 480, 0xFF336699);
		Engine.sendInBand("@15L100_100C0000FF");
		Engine.sendInBand("@17N1P500_500C00FF00");
		Engine.settle();
		assertEquals(2, layer.getChildCount());
		// The guest's bar holds the erase button because the call reference assigned it there.
		CallButtonImageView erase = screen.localCallBar.find(CallButton.ERASE);
		assertTrue(erase.isEnabled());

		erase.performClick();
		Engine.settle();
		assertEquals(0, layer.getChildCount());
		// The other side is told with a single RTCCERASE message.
		assertEquals(List.of("RTCCERASE"), InCall.sent("RTCCERASE"));
	}

	/**
	 * Each request sets the guest's tool: a pointer with a colour and size, a sticker placed by a
	 * press and a drag, or no tool at all.
	 */
	@Test
	public void theOtherSidePicksTheToolWithItsRequest() {
		// a pointer of its colour and size (the request's scale in eighths)
		request("{\"mode\":\"pointer\",\"params\":{\"color\":\"0000FF\",\"type\":0,\"scale\":10}}");
		int count = Engine.received().size();
		// Down and up at the same point place the pointer and remove it, with no move in between.
		stroke(500, 500, 500, 500);
		assertSent(count, "@00N0P500_500S80C0000FF", "@00D");

		// a request without parameters keeps those of the tool it names
		request("{\"mode\":\"draw\",\"params\":{\"color\":\"00FF00\"}}");
		// The pointer request without params brings back the blue pointer at S80, not the green
		// from the draw request in between.
		request("{\"mode\":\"pointer\"}");
		count = Engine.received().size();
		stroke(500, 500, 500, 500);
		assertSent(count, "@00N0P500_500S80C0000FF", "@00D");

		// a sticker it picks: placed by pressing, sized and turned by dragging, sent once let go
		request("{\"mode\":\"drop\",\"params\":{\"color\":\"0000FF\",\"type\":1}}");
		count = Engine.received().size();
		// A press at 500,500, then a drag straight down through 600 and 800; the downward drag
		// gives R90, and nothing is sent until release.
		stroke(500, 500, 500, 600, 500, 800);
		List<String> sent = InCall.sentSince(count);
		assertEquals(1, sent.size());
		// The scale depends on the layer's pixel size, so only its form, a positive number without
		// a leading zero, is checked.
		assertTrue(sent.get(0), sent.get(0).matches("@01N1P500_500S[1-9][0-9]*R90C0000FF"));
		assertEquals(1, drawn(ImageView.class).size());

		// "none" takes the tool away
		request("{\"mode\":\"none\"}");
		count = Engine.received().size();
		stroke(200, 200, 300, 300);
		// With no tool, the stroke sends nothing and the earlier sticker stays the only child.
		assertSent(count);
		assertEquals(1, layer.getChildCount());
	}

	@Test
	public void theStickerCatalogueIsLoadedFromTheAnnotationSettingsAndItsStickersAreDrawn() {
		// The path is matched as a pattern, which is why the dot is escaped.
		assertNotNull(backend.last("GET", "annotations/stickers\\.json"));

		Engine.sendInBand("@13N1P500_500C00FF00");
		Engine.settle();
		ImageView sticker = drawn(ImageView.class).get(0);
		// the catalogue's drawing, its 40 x 60 size, and its hot point at the middle of the bottom on the position
		assertEquals(40, sticker.getDrawable().getIntrinsicWidth());
		assertEquals(60, sticker.getDrawable().getIntrinsicHeight());
		ViewGroup.LayoutParams size = sticker.getLayoutParams();
		// The 40:60 ratio is checked on cross-products with a tolerance of 60; for example, 80 x
		// 120 gives 40 * 120 = 60 * 80 = 4800.
		assertEquals(40 * size.height, 60 * size.width, 60);
		assertEquals(size.height, sticker.getPivotY(), 1f);
		// Position P500_500 puts the pivot on the centre of the layer, within one pixel.
		assertEquals(layer.getWidth() * 0.5f, sticker.getX() + sticker.getPivotX(), 1f);
		assertEquals(layer.getHeight() * 0.5f, sticker.getY() + sticker.getPivotY(), 1f);

		// an entry without its drawing is shown as the plain pointer
		Engine.sendInBand("@14N2P200_200C00FF00");
		Engine.settle();
		// Entry 2 has a size but no drawing, so it becomes a canvas view and not a second image.
		assertEquals(1, drawn(ImageView.class).size());
		assertEquals(1, drawn(OverlayCanvasView.class).size());
	}
}
