/*
 * Bound service that hands itself to Scenario through LocalBinder and keeps an ongoing
 * notification for the running scenario. onCreate registers on the Rtcc bus and builds a
 * NotificationController with a hangup intent to CallActivity. It adds an abort intent to the
 * loading screen only when that feature flag is on and an intent exists, creates a low-importance
 * channel on Oreo and later, then calls updateNotification. Each Step.StateEvent refreshes the
 * notification, and onDestroy reverses these steps. A start command with action
 * ScenarioService.STOP interrupts the scenario manager.
 */
package com.lanmezo.universal.scenario;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.call.AppContext;
import app.call.Universal;
import app.support.FeatureFlag;
import app.scenario.NotificationController;

import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.ui.UniversalLoadingActivity;

import io.xoi.visionlive.R;

import net.midanex.sdk.Rtcc;

import app.eventbus.Subscribe;
import app.util.AppInfo;

public class ScenarioService extends Service {

	/**
	 * Used both as the PendingIntent request code and as its flags.
	 */
	public static final int NO_FLAGS = 0;

	public NotificationController notifier;
	public final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		/**
		 * Exposes the service object itself, which works only for clients in the same process.
		 */
		public final ScenarioService service = ScenarioService.this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("ScenarioService", "onCreate() called");

		// Events
		Rtcc.instance().bus().register(this);

		// Notifications
		final NotificationController notifier = new NotificationController(this);
		this.notifier = notifier;

		final Intent loadingIntent = UniversalLoadingActivity.getLoadingIntent(this);
		notifier.abortIntent = FeatureFlag.LOADING_ACTIVITY.isEnabled(this) && (loadingIntent != null)
				? PendingIntent.getActivity(
				this,
				NO_FLAGS,
				loadingIntent,
				NO_FLAGS)
				: null;
		final Intent callIntent = new Intent(this, CallActivity.class);
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notifier.hangupIntent = PendingIntent.getActivity(
				this,
				NO_FLAGS,
				callIntent,
				NO_FLAGS);
		// The large icon is loaded only below Android N; from N onward it stays null.
		notifier.largeIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? AppContext.getLargeIcon(this) : null;

		// Channel
		if (AppInfo.isAtLeastOreo()) {
			final String channelId = getString(R.string.universal_service_notification_channel_id);
			final CharSequence channelName = getText(R.string.universal_service_notification_channel_name);
			final int importance = NotificationManager.IMPORTANCE_LOW;
			final NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel whose id already exists does not create a duplicate, so repeated
			// onCreate calls do no harm.
			notificationManager.createNotificationChannel(mChannel);
		}

		// setup foreground service
		notifier.updateNotification(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("ScenarioService", "onDestroy() called");

		// Events
		Rtcc.instance().bus().unregister(this);

		// Notifications
		final NotificationController notifier = this.notifier;
		// Relies on notifier having been set, which onCreate does before onDestroy can run.
		notifier.timers.cancelTimers();
		// Passing true also removes the notification.
		stopForeground(true);
		final PendingIntent abortIntent = notifier.abortIntent;
		if (abortIntent != null) {
			abortIntent.cancel();
		}
		final PendingIntent hangupIntent = notifier.hangupIntent;
		if (hangupIntent != null) {
			hangupIntent.cancel();
		}
		if (notifier.largeIcon != null) {
			notifier.largeIcon = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d("ScenarioService", "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
		// The intent is dereferenced directly; with START_NOT_STICKY the system does not restart
		// the service with a null intent after a kill.
		if ("ScenarioService.STOP".equals(intent.getAction())) {
			Universal.instance.scenarioManager.interrupt();
		}
		// Stops only if startId is the latest start request, and a service that is still bound
		// keeps running until its clients unbind.
		stopSelfResult(startId);
		return Service.START_NOT_STICKY;
	}

	@Subscribe
	public void onStepStateEvent(Step.StateEvent event) {
		// Each step state change rebuilds the notification from the controller's current values.
		notifier.updateNotification(this);
	}

}
