/*
 * Drives the location-sharing flow of a call under Robolectric, from both sides. On the guest's
 * screen, an in-band RTCCSTARTLOCATION from the agent opens a confirmation dialog, and the guest's
 * answer goes back as an RTCCMSGLOCATION message. Once the fine-location permission is granted, a
 * LocationService forwards the simulated device fixes as RTCCLOCATION messages until
 * RTCCSTOPLOCATION arrives. On the agent's screen, the call-bar button opens a popup whose button
 * sends the request and whose text shows the fix that comes back. Work only advances through
 * Engine.settle, Engine.await and Services.run, so one of them must follow every step whose effect
 * is asserted.
 */
package io.xoi.visionlive;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmezo.universal.internal.location.LocationService;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.CallButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import host.Engine;
import host.Host;
import host.PlayServicesDevice;
import host.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guest's location, asked for by the agent. */
@RunWith(RobolectricTestRunner.class)
public class CallLocationTest {
	/**
	 * Fixed base timestamp in milliseconds for the simulated fixes; later fixes add 10 000 and 20
	 * 000 ms to it, and the same values go through location to build the expected time text.
	 */
	private static final long T0 = 1_800_000_000_000L;
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		// Host.stop runs after each test, pass or fail, as the cleanup for what InCall and the
		// host helpers started.
		Host.stop();
	}

	/**
	 * The agent asks; the guest confirms and grants the location permission; the device's fixes go to the agent
	 * until the agent stops the sharing; the most accurate one goes to the case report.
	 */
	@Test
	public void guestSharesItsFixesUntilTheAgentStopsAndTheBestOneIsReported() throws Exception {
		CallActivity screen = InCall.guestJoins("", "", "");
		// The fix is set before the request so that it is the device's last known fix, which the
		// assertion below expects to be sent first, right after the permission is granted.
		PlayServicesDevice.fix(48.8580, 2.2940, 65, T0);
		Engine.sendInBand("RTCCSTARTLOCATION");
		Engine.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.universal_location_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Confirming sends RTCCMSGLOCATION12 to the agent, while the refusing test expects
		// RTCCMSGLOCATION11 for the negative button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Engine.settle();
		assertEquals(List.of("RTCCMSGLOCATION12"), InCall.sent("RTCCMSGLOCATION"));
		Services.run();
		// Services.run starts what the screen queued; the permission is not granted yet, so no
		// LocationService may exist at this point.
		assertNull("the service waits for the permission", Services.get(LocationService.class));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Robolectric does not answer a permission request by itself, so the grant is fed to the
		// screen with the request code the screen used; 0 is PackageManager.PERMISSION_GRANTED.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
		Services.run();
		Engine.settle();
		assertEquals("the last known fix", List.of(location("48.858000:2.294000", T0, 65)), InCall.sent("RTCCLOCATION"));

		PlayServicesDevice.fix(48.8584, 2.2945, 12, T0 + 10_000);
		PlayServicesDevice.fix(48.8590, 2.2950, 40, T0 + 20_000);
		// Fixes arrive asynchronously; waiting for the third message (the last known fix plus
		// these two) avoids asserting on a partial list.
		Engine.await(() -> InCall.sent("RTCCLOCATION").size() == 3);
		assertEquals(List.of(location("48.858000:2.294000", T0, 65), location("48.858400:2.294500", T0 + 10_000, 12),
				location("48.859000:2.295000", T0 + 20_000, 40)), InCall.sent("RTCCLOCATION"));

		Engine.sendInBand("RTCCSTOPLOCATION");
		Engine.settle();
		Services.run();
		// After the stop the simulated device must no longer be delivering updates.
		assertFalse(PlayServicesDevice.updating());
		JsonObject report = JsonParser.parseString(InCall.awaitCaseReport("gps-sent").bodyText()).getAsJsonObject();
		JsonObject point = report.getAsJsonObject("case-report").getAsJsonObject("guest").getAsJsonArray("gps").get(0).getAsJsonObject();
		// Of the three fixes, with accuracies 65, 12 and 40 m, the report keeps the one with the
		// smallest radius, 12, so its coordinates 48.8584 and 2.2945 are expected; 1e-9 tolerates
		// only floating-point noise.
		assertEquals(48.8584, point.get("latitude").getAsDouble(), 1e-9);
		assertEquals(2.2945, point.get("longitude").getAsDouble(), 1e-9);
		assertEquals(12, point.get("accuracy").getAsInt());
	}

	/** A guest who refuses tells the agent, and no location service runs. */
	@Test
	public void guestRefusesToShareItsLocation() throws Exception {
		InCall.guestJoins("", "", "");
		// The permission is granted up front so that a missing LocationService can come only from
		// the refusal, not from a pending permission.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Engine.sendInBand("RTCCSTARTLOCATION");
		Engine.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Engine.settle();
		assertEquals(List.of("RTCCMSGLOCATION11"), InCall.sent("RTCCMSGLOCATION"));
		Services.run();
		assertNull(Services.get(LocationService.class));
	}

	/** With the device's location turned off, the sharing stops at once: nothing is sent, nothing reported. */
	@Test
	public void locationTurnedOffSharesNothing() throws Exception {
		InCall.guestJoins("", "", "");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Location is turned off on the simulated device; the fix set next is there to show that
		// even an available fix is not sent.
		PlayServicesDevice.locationEnabled(false);
		PlayServicesDevice.fix(48.8580, 2.2940, 65, T0);
		Engine.sendInBand("RTCCSTARTLOCATION");
		Engine.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Engine.settle();
		// The service does start once after the confirmation; the assertions below then show it
		// gone after the next settle and run, with nothing sent and no updates running.
		assertEquals(1, Services.run().stream().filter(service -> service instanceof LocationService).count());
		Engine.settle();
		Services.run();
		assertNull("the service stopped", Services.get(LocationService.class));
		assertEquals(List.of(), InCall.sent("RTCCLOCATION"));
		assertFalse(PlayServicesDevice.updating());
	}

	/**
	 * The agent's location button opens the popup, whose button asks the guest; the guest's fix shows as
	 * coordinates, accuracy and time, and the coordinates open the map; the guest's refusal ends the request.
	 */
	@Test
	public void agentPopupAsksShowsTheFixAndOpensTheMap() throws Exception {
		// Agent-side configuration that places the geolocation button at position 1 of the remote
		// call bar.
		CallActivity screen = InCall.agentJoins("{'role':'geolocation','position':1}");
		screen.remoteCallBar.find(CallButton.GEOLOCATION).performClick();
		Engine.settle();
		View popup = shownPopup(R.id.universal_location_popup_coordinates);
		TextView coordinates = popup.findViewById(R.id.universal_location_popup_coordinates);
		// Before any fix arrives, the coordinates view holds the placeholder text.
		assertEquals(screen.getString(R.string.universal_location_popup_no_coordinates), coordinates.getText().toString());

		popup.findViewById(R.id.universal_location_popup_request).performClick();
		Engine.settle();
		assertEquals(List.of("RTCCSTARTLOCATION"), InCall.sent("RTCCSTARTLOCATION"));
		// Plays the guest's side: its confirmation, then a fix stamped five seconds ago so the
		// relative time falls in the seconds range.
		Engine.sendInBand("RTCCMSGLOCATION12");
		Engine.sendInBand(location("48.858400:2.294500", System.currentTimeMillis() - 5_000, 12));
		Engine.settle();
		// The expected text is degrees, minutes and seconds: 48.8584 gives 48°, 0.8584 × 60 =
		// 51.504 gives 51', and 0.504 × 60 ≈ 30.2 gives 30"; likewise 2.2945 gives 2°, 17.67' and
		// 40.2".
		assertEquals("48°51'30\"N  2°17'40\"E", coordinates.getText().toString());
		assertEquals("± 12 m", ((TextView) popup.findViewById(R.id.universal_location_popup_accuracy)).getText().toString());
		TextView time = popup.findViewById(R.id.universal_location_popup_time);
		assertTrue(time.getText().toString(), time.getText().toString().endsWith("sec. ago"));

		// a browser shows the map (no maps app on this device)
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		// Without an activity that handles https VIEW intents the map link would resolve to
		// nothing, so a browser with such a filter is registered on the shadow package manager.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("https");
		web.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		Spanned text = (Spanned) coordinates.getText();
		// The coordinates are a spanned text; invoking its first ClickableSpan stands in for a tap
		// on the coordinates.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(coordinates);
		Intent map = shadowOf(app).getNextStartedActivity();
		assertNotNull(map);
		assertEquals("https://maps.google.com/?q=48.8584,2.2945", map.getDataString());

		// the guest denies a new request: the request ends
		popup.findViewById(R.id.universal_location_popup_request).performClick();
		// A second click on the popup's button while a request is live sends RTCCSTOPLOCATION, yet
		// the request stays flagged as requested until the guest's RTCCMSGLOCATION11 arrives.
		Engine.settle();
		assertEquals(List.of("RTCCSTOPLOCATION"), InCall.sent("RTCCSTOPLOCATION"));
		assertTrue(screen.usecaseBuilder.captureSettings.getGpsRequest().requested);
		Engine.sendInBand("RTCCMSGLOCATION11");
		Engine.settle();
		assertFalse(screen.usecaseBuilder.captureSettings.getGpsRequest().requested);
	}

	/** The window of the shown popup that holds a view of this id. */
	private static View shownPopup(int id) {
		// ShadowDialog does not track popups, so the window views are read by reflection from
		// WindowManagerGlobal's private mViews list.
		List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		// Walks from the end of the list so that the most recently added window wins; only
		// attached windows holding the view count.
		for (int i = windows.size() - 1; i >= 0; i--) {
			if (windows.get(i).findViewById(id) != null && windows.get(i).isAttachedToWindow()) {
				return windows.get(i);
			}
		}
		// Fails the test when no attached window holds the id.
		throw new AssertionError("no popup shown");
	}

	/** The data-channel form of a fix: latitude:longitude|time|accuracy. */
	private static String location(String coordinates, long time, int accuracy) {
		// Locale.US keeps the digits and zone offset in ASCII; the pattern yields the date, the
		// time to the second and a numeric zone offset in the default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		// For example, coordinates 48.858400:2.294500 with accuracy 12 become
		// RTCCLOCATION48.858400:2.294500|<formatted time>|12; the coordinates are passed in
		// already formatted to six decimals.
		return "RTCCLOCATION" + coordinates + "|" + format.format(new Date(time)) + "|" + accuracy;
	}
}
