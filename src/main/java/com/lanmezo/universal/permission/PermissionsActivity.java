/*
 * Asks the user for runtime permissions on behalf of a caller and reports the outcome twice: once
 * through the caller's ResultReceiver and once as a PermissionsEvent posted on the Rtcc bus.
 * launch packs the permission names, the caller's class name and the callback into the intent.
 * onCreate checks these extras and issues one request on first creation.
 * onRequestPermissionsResult works out the grant, rationale and never-ask-again flags, sends them
 * and finishes. The activity also finishes when a scenario StatusEvent reports ENDED while it is
 * started.
 */
package com.lanmezo.universal.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.call.Universal;
import app.permission.Permissions;

import com.lanmezo.universal.scenario.Scenario;

import java.util.Arrays;
import java.util.List;

import net.midanex.sdk.Rtcc;

import app.eventbus.Subscribe;

/**
 * Activity responsible for requesting and handling permissions
 */
public class PermissionsActivity extends AppCompatActivity {

	/**
	 * resultCallback must not be null, because it is written to a parcel before the activity
	 * starts; an empty permissions array makes onCreate finish at once.
	 */
	public static void launch(Context context, ResultCallback resultCallback, String... permissions) {
		// flags
		final Intent intent = new Intent(context, PermissionsActivity.class);
		// Needed because context may be an application or service context, which cannot start an
		// activity outside a task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// permissions
		intent.putExtra("permissions", permissions);
		// who asks: the permissions it names are the ones requested (onboarding, with no caller, asks the required set)
		intent.putExtra("from", context.getClass().getName());
		// callback
		final Parcel parcel = Parcel.obtain();
		// Writing the subclass and reading it back as a plain ResultReceiver gives a receiver
		// whose send calls reach the original callback, so the intent carries no app-specific
		// Parcelable class.
		resultCallback.writeToParcel(parcel, 0);
		// Rewinds so that createFromParcel reads from the start of what was just written.
		parcel.setDataPosition(0);
		final ResultReceiver resultReceiver = ResultReceiver.CREATOR
				.createFromParcel(parcel);
		parcel.recycle();
		intent.putExtra("result_receiver", resultReceiver);
		context.startActivity(intent);
	}

	public String[] permissions;
	public ResultReceiver resultReceiver;

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// arguments
		final Intent intent = getIntent();
		// A launch from the recent-tasks list replays the old intent, so finishing here avoids
		// asking again from a replayed launch.
		if (intent == null || ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
			finish();
			return;
		}
		final Bundle args = intent.getExtras();
		if (args == null) {
			finish();
			return;
		}
		this.permissions = args.getStringArray("permissions");
		if ((this.permissions == null) || (this.permissions.length == 0)) {
			finish();
			return;
		}
		// May be null, in which case onRequestPermissionsResult skips the callback and only posts
		// the bus event.
		this.resultReceiver = args.getParcelable("result_receiver");

		// permissions
		if (savedInstanceState == null) {
			// Requesting only when there is no saved state keeps a recreated activity, for example
			// after rotation, from issuing a second request while the first is still pending.
			final boolean isOnboarding = (args.getString("from") == null);
			final String[] permissions = (isOnboarding) ?
					Permissions.getRequiredPermissions(getApplicationContext()) :
					this.permissions;
			// Request code 1 is not checked when the result arrives.
			ActivityCompat.requestPermissions(PermissionsActivity.this, permissions, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// are we interested in this result?
		final List<String> interestedPermissions = Arrays.asList(this.permissions);
		final List<String> grantedPermissions = Arrays.asList(permissions);
		// This is set equality in both directions, ignoring order: interested [CAMERA,
		// RECORD_AUDIO] with returned [RECORD_AUDIO, CAMERA] is handled, but a returned [CAMERA]
		// alone is not.
		final boolean isInterested = interestedPermissions.containsAll(grantedPermissions)
				&& grantedPermissions.containsAll(interestedPermissions);
		// An interrupted request delivers empty arrays and is treated as cancelled.
		if (permissions.length == 0) {
			finish();
			return;
		}
		if (!isInterested) {
			// A result that does not match returns without finishing, so the activity stays open.
			return;
		}

		// from ActivityCompat.shouldShowRequestPermissionRationale
		// if true, we should show some rationale messages
		final boolean[] shouldShowRationales = new boolean[permissions.length];
		// Kept in the same order as permissions, so index i of each array sent below describes the
		// same name.
		for (int permissionToShowRationaleIndex = 0; permissionToShowRationaleIndex < permissions.length; permissionToShowRationaleIndex++) {
			final String permissionToShowRationale = permissions[permissionToShowRationaleIndex];
			shouldShowRationales[permissionToShowRationaleIndex] = ActivityCompat.shouldShowRequestPermissionRationale(this,
					permissionToShowRationale);
		}

		// all granted unless any result is denied
		boolean allGranted = true;
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				allGranted = false;
				break;
			}
		}

		// if granted then never ask is false
		boolean neverAskAgain = !allGranted;

		// if any is still denied and no rationale can be shown, then
		// neverAskAgain remains true
		if (neverAskAgain) {
			// For example, CAMERA denied with a rationale allowed clears the flag, while CAMERA
			// denied with no rationale allowed, as when further prompts are blocked, leaves it
			// true.
			for (String permission : permissions) {
				final boolean isGranted = ContextCompat.checkSelfPermission(this,
						permission) == PackageManager.PERMISSION_GRANTED;
				final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
				if (!isGranted && showRationale) {
					neverAskAgain = false;
					break;
				}
			}
		}

		// result receiver
		if (this.resultReceiver != null) {
			final Bundle data = new Bundle(4);
			data.putStringArray("permissions", permissions);
			data.putIntArray("results", grantResults);
			data.putBooleanArray("results_should_show_rationale", shouldShowRationales);
			data.putBoolean("never_ask_again", neverAskAgain);
			// Granted is reported as RESULT_CANCELED and any denial as RESULT_OK.
			// ResultCallback.onReceiveResult decodes the same mapping, so both must change
			// together.
			final int resultCode = allGranted ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
			this.resultReceiver.send(resultCode, data);
		}

		// bus
		final PermissionsEvent event = new PermissionsEvent(permissions, grantResults, shouldShowRationales, neverAskAgain);
		// Posted whether or not a receiver was supplied.
		Rtcc.instance().bus().post(event);

		finish();
	}

	@Subscribe
	public void onScenarioStatusEvent(Scenario.StatusEvent event) {
		// Only ENDED closes the activity; every other status is ignored.
		switch (event.status) {
			case ENDED:
				finish();
				break;
			default:
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister call in onStop, so the activity is registered with Universal
		// only while it is started.
		Universal.register(this);
	}

	@Override
	public void onStop() {
		Universal.unregister(this);
		super.onStop();
	}

	/**
	 * Skeleton result callback for {@link #launch(Context, ResultCallback,
	 * String...)}.
	 */
	public abstract static class ResultCallback extends ResultReceiver {

		public ResultCallback() {
			// Passes Universal.MAIN_HANDLER to ResultReceiver, which posts onReceiveResult to that
			// handler when it is non-null.
			super(Universal.MAIN_HANDLER);
		}

		public ResultCallback(Handler handler) {
			super(handler);
		}

		public abstract void onGranted();

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			/* permissions = */ resultData.getStringArray("permissions");
			/* grantResults = */ resultData.getIntArray("results");
			/* shouldShowRationales = */ resultData.getBooleanArray("results_should_show_rationale");
			// Relies on resultData being non-null, which onRequestPermissionsResult always
			// provides.
			final boolean neverAskAgain = resultData.getBoolean("never_ask_again");
			// Any other result code calls neither onGranted nor onDenied.
			switch (resultCode) {
				case Activity.RESULT_OK:
					// At least one permission is denied
					onDenied(neverAskAgain);
					break;
				case Activity.RESULT_CANCELED:
					// All requested permissions are granted
					onGranted();
					break;
			}
		}

		public abstract void onDenied(boolean isNeverAskAgainChecked);

	}

}
