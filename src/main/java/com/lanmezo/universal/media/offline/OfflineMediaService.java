/*
 * Uploads a list of media URIs to a server one item at a time from a foreground service, with
 * pause, resume and cancel driven from its own notification. A plain start command stores the URIs
 * and calls startSession, which creates a server session and then calls uploadNext. uploadNext
 * builds multipart parts for the next local file and calls upload, whose shared callback either
 * advances to the next item or resends the same parts after a random delay. The nested receiver
 * turns notification taps back into start commands with pause, resume or cancel flags. All of this
 * runs through mutable fields shared by the callbacks: the iterator, the current parts, the call
 * in flight, the paused flag and the handler.
 */
package com.lanmezo.universal.media.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;

import com.lanmezo.universal.agent.Agent;

import app.call.Universal;
import app.call.sharing.OfflineFeature;
import app.upload.offline.MediaUriResolver;
import app.upload.offline.OfflineMediaApi;
import app.upload.offline.OfflineSessionOptions;
import app.upload.offline.OfflineSessionRequest;
import e.a.e.network.ApiFactory;

import io.xoi.visionlive.R;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.midanex.sdk.Rtcc;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfflineMediaService extends Service {

	/**
	 * Returned from every bind; LocalBinder declares no members, so a bound client gets no handle
	 * to the service through it.
	 */
	public final IBinder binder = new LocalBinder();

	/**
	 * Checked by upload(): while true, no request is sent and the current parts stay in namePart
	 * and filePart so that the resume path can resend them.
	 */
	public boolean paused = false;
	/**
	 * Created only in the plain-start branch of onStartCommand and used to schedule every retry;
	 * stopUpload clears all pending retries from it.
	 */
	public Handler handler;
	public List<Uri> uris;
	/**
	 * Reset by each successful session response and advanced once per uploadNext call, so its
	 * position marks the item in flight.
	 */
	public Iterator<Uri> uriIterator;

	public String useCase;
	public String reference;
	public String objectId;
	/**
	 * One-based number of the item being sent, incremented before the send; it feeds the
	 * notification title and the name form field. Items skipped for lacking a local file still use
	 * up a number.
	 */
	public int uploadedCount;

	/**
	 * Session id from the create response, sent as the Bearer credential of each upload; uploadUrl
	 * is the target passed to uploadMedia.
	 */
	public String uploadId;
	public String uploadUrl;

	/**
	 * Parts of the current item, kept so that retries and resume resend the same item without
	 * rebuilding it.
	 */
	public MultipartBody.Part namePart;
	public MultipartBody.Part filePart;

	public Call<ResponseBody> currentCall;

	/**
	 * Shared by every upload request. Success moves on to the next item; a non-success response or
	 * a failure resends the same parts after 1 to 10000 ms, since nextInt(10000) yields 0 to 9999.
	 */
	public final Callback<ResponseBody> uploadCallback = new Callback<ResponseBody>() {
		@Override
		public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
			if (response.isSuccessful()) {
				uploadNext(OfflineMediaService.this);
			} else {
				Random random = new Random();
				int randomMilliseconds = random.nextInt(10000) + 1;

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						upload();
					}
				}, randomMilliseconds);
			}
		}

		@Override
		public void onFailure(Call<ResponseBody> call, Throwable throwable) {
			// Cancellation comes from resume or stopUpload; returning here stops the cancelled
			// call from scheduling another send of the item.
			if (call.isCanceled()) {
				return;
			}
			Random random = new Random();
			int randomMilliseconds = random.nextInt(10000) + 1;

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					upload();
				}
			}, randomMilliseconds);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A null intent means a sticky restart after the process was killed; the in-memory state
		// is gone, so the service stops and asks not to be restarted.
		if (intent == null) {
			this.stopSelf();
			return Service.START_NOT_STICKY;
		}

		boolean isPaused = intent.getBooleanExtra("service_is_paused", false),
				isResumed = intent.getBooleanExtra("service_is_resumed", false),
				isCancelled = intent.getBooleanExtra("service_is_cancelled", false);

		// Pausing leaves the request in flight running; its callback ends in upload(), which then
		// shows the paused notification with a resume action.
		if (isPaused) {
			paused = true;

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, this.getString(R.string.universal_offline_media_uploader_notification_channel_id));
			builder.setPriority(NotificationCompat.PRIORITY_LOW);
			builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
			builder.setContentTitle(this.getText(R.string.universal_offline_media_uploader_notification_pausing_title));

			builder.setSmallIcon(android.R.drawable.ic_media_pause);

			builder.setOngoing(true);
			builder.setOnlyAlertOnce(true);

			Notification notification = builder.build();
			this.showNotification(this, notification);
		} else if (isResumed) {
			paused = false;

			// Resuming re-sends the current parts. A call still in flight is cancelled first so
			// only one request carries the item.
			if (currentCall != null) {
				currentCall.cancel();
			}
			this.upload();

			Notification notification = this.buildProgressNotification(this);

			this.showNotification(this, notification);
		} else if (isCancelled) {
			this.stopUpload();
		} else {
			OfflineFeature.OFFLINE_MEDIA_UPLOADER.init(this);

			Notification notification;

			notification = this.buildProgressNotification(this);

			this.showNotification(this, notification);

			// The notification id matches the one used by showNotification, so later progress
			// updates replace this foreground notification.
			this.startForeground(R.string.universal_offline_media_uploader_notification_channel_id, notification);

			handler = new Handler();

			this.useCase = intent.getStringExtra("string_usecase");
			this.reference = intent.getStringExtra("string_reference");
			this.objectId = intent.getStringExtra("string_object_id");

			List<String> uriStrings = intent.getStringArrayListExtra("string_uri_list");

			// The URI list extra must be present, because it is iterated without a null check.
			List<Uri> uris = new LinkedList<>();
			for (String uriString : uriStrings) {
				Uri uri = Uri.parse(uriString);
				uris.add(uri);
			}

			this.uris = uris;

			this.startSession();
		}
		// START_STICKY lets the system restart the service after it is killed, which lands in the
		// null-intent branch above.
		return Service.START_STICKY;
	}

	public class LocalBinder extends Binder {
	}

	/**
	 * Announces the item count, use case, reference and object id, using the agent token as a
	 * Token credential. On success it stores the session id and upload URL and starts the first
	 * item; a non-success response or a failure retries after 1 to 10000 ms; with no agent it
	 * returns without sending or retrying.
	 */
	public final void startSession() {
		Agent agent = Universal.instance.preferences.getAgent();

		if (agent == null) {
			return;
		}

		OfflineMediaApi api = ApiFactory.createService(OfflineMediaApi.class, agent.getEnv());
		String token = "Token " + Universal.instance.preferences.getAgent().getToken();

		final String finalObjectReference = this.objectId;

		OfflineSessionRequest body = new OfflineSessionRequest(uris.size(), useCase, reference, finalObjectReference);

		Call<ResponseBody> call = api.createOfflineSession(token, body);

		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

				if (response.isSuccessful() && response.body() != null) {
					try {
						// Reads data.id and data.attributes.uploadUrl; a missing key or an
						// unreadable body is only logged, with no retry, so no item gets uploaded.
						JSONObject root = new JSONObject(response.body().string());
						uploadId = root.getJSONObject("data").getString("id");
						uploadUrl = root.getJSONObject("data").getJSONObject("attributes").getString("uploadUrl");

						// The fresh iterator and zeroed count restart the walk at the first URI.
						uriIterator = uris.iterator();
						uploadedCount = 0;

						uploadNext(OfflineMediaService.this);
					} catch (JSONException e) {
						Universal.LOG.error(e);
					} catch (IOException e) {
						Universal.LOG.error(e);
					}
				} else {
					Random random = new Random();
					int randomMilliseconds = random.nextInt(10000) + 1;

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startSession();
						}
					}, randomMilliseconds);
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable throwable) {
				Random random = new Random();
				int randomMilliseconds = random.nextInt(10000) + 1;

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startSession();
					}
				}, randomMilliseconds);
			}
		});
	}

	/**
	 * Stops the service when no URIs remain; otherwise it reports progress, builds the multipart
	 * parts for the next item and sends them. An item without a local file path makes it call
	 * itself straight away for the following item.
	 */
	public static void uploadNext(OfflineMediaService service) {
		if (!service.uriIterator.hasNext()) {
			service.stopUpload();
		} else {
			// Update notification
			service.uploadedCount++;

			Notification notification = service.buildProgressNotification(service);
			service.showNotification(service, notification);

			// Progress event on the Rtcc bus carrying true, the total and the current number;
			// stopUpload posts the same event with false.
			Rtcc.instance().bus().post(
					new OfflineSessionOptions(true, service.uris.size(), service.uploadedCount)
			);

			Uri nextUri = service.uriIterator.next();

			// Only local paths can be uploaded as files; remote URLs resolve to no file
			String path;
			File file;
			if (nextUri != null && (path = MediaUriResolver.getPath(service, nextUri)) != null
					&& !path.startsWith("http://") && !path.startsWith("https://")) {
				file = new File(path);
			} else {
				file = null;
			}
			if (file == null) {
				uploadNext(service);
				return;
			}
			String extension;

			String name = file.getName();
			if (name == null) {
				extension = null;
			} else {
				// The extension keeps its dot: "clip.mp4" gives ".mp4" and substring(1) passes
				// "mp4" to MimeTypeMap; "a.tar.gz" gives ".gz"; "clip" gives "" and the generic
				// binary type.
				int index = name.lastIndexOf(".");
				if (index >= 0) {
					extension = name.substring(index);
				} else {
					extension = "";
				}
			}

			String mimeType;

			if (extension.length() > 0)
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
			else
				mimeType = "application/octet-stream";

			// Extensions unknown to MimeTypeMap fall back to a generic binary type
			if (mimeType == null)
				mimeType = "application/octet-stream";

			MediaType mediaType = MediaType.get(mimeType);

			// The body is tied to the file rather than to its bytes, so OkHttp reads the file each
			// time the request is written, including on every retry.
			RequestBody fileBody = RequestBody.create(mediaType, file);

			String uploadedCountString = Integer.toString(service.uploadedCount);

			// The name field carries the item number, for example "2" for the second URI, while
			// the file part carries the real file name.
			service.namePart = MultipartBody.Part.createFormData("name", uploadedCountString);

			service.filePart = MultipartBody.Part.createFormData("file", file.getName(), fileBody);

			service.upload();
		}
	}

	/**
	 * Sends the stored parts to uploadUrl when not paused. When paused, it sends nothing and
	 * replaces the pausing notification with a dismissible one offering resume and cancel. With no
	 * agent, it stops the whole upload.
	 */
	public final void upload() {
		if (!paused) {

			Agent agent = Universal.instance.preferences.getAgent();

			if (agent == null) {
				this.stopUpload();

				return;
			}

			OfflineMediaApi api = ApiFactory.createService(OfflineMediaApi.class, agent.getEnv());

			String auth = "Bearer " + uploadId;

			this.currentCall = api.uploadMedia(uploadUrl, auth, namePart, filePart);

			this.currentCall.enqueue(uploadCallback);
		} else {
			Intent pausePlayIntent = new Intent(this, OfflineNotificationActionReceiver.class);
			pausePlayIntent.setAction("OFFLINE_UPLOAD_RESUME");
			// Every PendingIntent here uses request code 0; they stay distinct because intent
			// matching compares actions, and each one has its own action.
			PendingIntent resumePendingIntent = PendingIntent.getBroadcast(this, 0, pausePlayIntent, 0);

			Intent cancelIntent = new Intent(this, OfflineNotificationActionReceiver.class);
			cancelIntent.setAction("OFFLINE_UPLOAD_CANCEL");
			PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, this.getString(R.string.universal_offline_media_uploader_notification_channel_id));
			builder.setPriority(NotificationCompat.PRIORITY_LOW);
			builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
			builder.setContentTitle(this.getText(R.string.universal_offline_media_uploader_notification_paused_title));

			builder.setSmallIcon(android.R.drawable.ic_media_pause);

			builder.setOngoing(false);
			builder.setOnlyAlertOnce(true);

			NotificationCompat.Action resumeAction = new NotificationCompat.Action.Builder(
					R.drawable.universal_baseline_pause_24,
					this.getString(R.string.universal_offline_media_resume_action),
					resumePendingIntent
			).build();

			NotificationCompat.Action cancelAction = new NotificationCompat.Action.Builder(
					android.R.drawable.ic_menu_close_clear_cancel,
					this.getString(R.string.universal_offline_media_cancel_action),
					cancelPendingIntent
			).build();

			builder.addAction(resumeAction);
			builder.addAction(cancelAction);

			Notification notification = builder.build();

			this.showNotification(this, notification);
		}
	}

	/**
	 * Ends the session from any state: it reports the stop, drops pending retries, cancels the
	 * request in flight, removes the foreground notification and stops the service. It reads uris,
	 * so a URI list must already have been set.
	 */
	public final void stopUpload() {
		Rtcc.instance().bus().post(
				new OfflineSessionOptions(false, this.uris.size(), this.uploadedCount)
		);

		// Clearing the handler before cancelling means no queued retry can reach upload() or
		// startSession() after the service has stopped.
		handler.removeCallbacksAndMessages(null);

		if (this.currentCall != null) {
			this.currentCall.cancel();
		}

		this.stopForeground(true);
		this.stopSelf();
	}

	/**
	 * Posts under the same id that startForeground uses, so each call replaces the single visible
	 * notification.
	 */
	public final void showNotification(Context context, Notification notification) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager != null) {
			notificationManager.notify(R.string.universal_offline_media_uploader_notification_channel_id, notification);
		}
	}

	/**
	 * Builds the ongoing upload notification with pause and cancel actions, titled with the
	 * uploading text plus the count, for example " 2/5" for the second of five items. Before uris
	 * is set, the count is left out.
	 */
	public final Notification buildProgressNotification(Context context) {
		Intent pauseIntent = new Intent(this, OfflineNotificationActionReceiver.class);
		pauseIntent.setAction("OFFLINE_UPLOAD_PAUSE");
		PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, 0);

		Intent cancelIntent = new Intent(this, OfflineNotificationActionReceiver.class);
		cancelIntent.setAction("OFFLINE_UPLOAD_CANCEL");
		PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, 0);

		String notificationTitle;

		if (this.uris != null) {
			notificationTitle = context.getText(R.string.universal_offline_media_uploader_notification_uploading_title) + " " + this.uploadedCount + "/" + this.uris.size();
		} else {
			notificationTitle = "" + context.getText(R.string.universal_offline_media_uploader_notification_uploading_title);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.universal_offline_media_uploader_notification_channel_id));
		builder.setPriority(NotificationCompat.PRIORITY_LOW);
		builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
		builder.setContentTitle(notificationTitle);

		builder.setSmallIcon(android.R.drawable.stat_sys_upload);

		builder.setOngoing(true);
		builder.setOnlyAlertOnce(true);

		NotificationCompat.Action pauseAction = new NotificationCompat.Action.Builder(
				R.drawable.universal_baseline_pause_24,
				this.getString(R.string.universal_offline_media_pause_action),
				pausePendingIntent
		).build();

		NotificationCompat.Action cancelAction = new NotificationCompat.Action.Builder(
				android.R.drawable.ic_menu_close_clear_cancel,
				this.getString(R.string.universal_offline_media_cancel_action),
				cancelPendingIntent
		).build();

		builder.addAction(pauseAction);
		builder.addAction(cancelAction);

		return builder.build();
	}

	/**
	 * Turns each notification action into a start command carrying the flag that onStartCommand
	 * checks, and ignores missing or unknown actions. On Android O and later it uses
	 * startForegroundService.
	 */
	public static class OfflineNotificationActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null) {
				String action = intent.getAction();

				if (Objects.equals(action, "OFFLINE_UPLOAD_PAUSE")) {
					Intent pauseIntent = new Intent(context, OfflineMediaService.class);
					pauseIntent.putExtra("service_is_paused", true);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(pauseIntent);
					} else {
						context.startService(pauseIntent);
					}
				} else if (Objects.equals(action, "OFFLINE_UPLOAD_RESUME")) {
					Intent resumeIntent = new Intent(context, OfflineMediaService.class);
					resumeIntent.putExtra("service_is_resumed", true);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(resumeIntent);
					} else {
						context.startService(resumeIntent);
					}
				} else if (Objects.equals(action, "OFFLINE_UPLOAD_CANCEL")) {
					Intent cancelIntent = new Intent(context, OfflineMediaService.class);
					cancelIntent.putExtra("service_is_cancelled", true);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						context.startForegroundService(cancelIntent);
					} else {
						context.startService(cancelIntent);
					}
				}
			}
		}
	}
}
