/*
 * Stand-in for Firebase Cloud Messaging's delivery to the device (no FCM server here): the host is the sender of a
 * push. It hands a data message, built with Firebase's own RemoteMessage.Builder, to the messaging service that the
 * app's manifest declares for com.google.firebase.MESSAGING_EVENT, and hands it a new push token as Firebase does.
 */
package host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import e.a.e.network.ApiFactory;

import okhttp3.Dispatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Push {
	private Push() {
	}

	/** Delivers a data message: each key with its value (a value that is a JSON object or array is sent as its text). */
	public static void send(Map<String, String> data) {
		// Each call builds and creates a new service instance, then runs onMessageReceived on the
		// calling thread, whereas Android's FirebaseMessagingService runs onMessageReceived on a
		// background thread of its own.
		service().onMessageReceived(new RemoteMessage.Builder("host").setData(data).build());
		settle();
	}

	/** Delivers the data messages of the start command's push option: a JSON object, or an array of them. */
	public static void sendJson(String json) {
		JsonElement parsed = JsonParser.parseString(json);
		Iterable<JsonElement> messages = parsed.isJsonArray() ? parsed.getAsJsonArray() : Collections.singletonList(parsed);
		for (JsonElement message : messages) {
			Map<String, String> data = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> entry : ((JsonObject) message).entrySet()) {
				JsonElement value = entry.getValue();
				data.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
			}
			send(data);
		}
	}

	/**
	 * Hands the service the push token that Firebase now holds for the app (issued by the instance-ID stand-in),
	 * as Firebase does when it issues a new one; returns it.
	 */
	public static String newToken() {
		Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
		Engine.await(task::isComplete);
		String token = task.getResult().getToken();
		service().onNewToken(token);
		settle();
		return token;
	}

	/**
	 * Lets the app finish what it started (handling a push, a request to the backend): runs the main looper until no
	 * request of the app's HTTP client is under way and nothing is left to run (bounded: at most 30 s).
	 */
	public static void settle() {
		Dispatcher dispatcher = ApiFactory.okHttpClient.get().dispatcher();
		Engine.await(() -> dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** The notifications the app shows, as "title: text". */
	public static List<String> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> shown = new ArrayList<>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			shown.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return shown;
	}

	/** The app's messaging service, found as Firebase finds it: by the MESSAGING_EVENT action in the app's package. */
	private static FirebaseMessagingService service() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
		if (info == null) {
			throw new IllegalStateException("The manifest declares no service for " + intent.getAction());
		}
		try {
			Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
			// The service is created here but never destroyed, unlike Android, which calls
			// onDestroy once the messaging service has stopped itself after handling its intent.
			return (FirebaseMessagingService) Robolectric.buildService(type, intent).create().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
