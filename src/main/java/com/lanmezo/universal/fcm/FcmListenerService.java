/*
 * Handles Firebase push messages and new tokens. A message whose data has a "feature" key becomes
 * a system notification whose tap opens the activity picked by that value, with the remaining data
 * passed as a JSON string extra. Any other message is posted on the Rtcc bus, followed by one
 * typed event per data key with a registered class. New tokens are written to the token cache of
 * the FCM manager read from the Universal singleton.
 */
package com.lanmezo.universal.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

import io.xoi.visionlive.R;

import java.util.Map;
import java.util.Objects;

import app.call.Universal;
import app.universal.fcm.FcmManager;
import app.session.state.JsonMapper;
import lib.universal.core.ui.notification.NotificationChannels;

import net.midanex.sdk.Rtcc;

import org.json.JSONException;
import org.json.JSONObject;

import app.eventbus.EventBus;

public class FcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FcmManager fcmManager = Universal.instance.fcmManager;
        // Throws a NullPointerException right away if the manager is not yet set, since both
        // branches below use it.
        Objects.requireNonNull(fcmManager);
        FcmManager.LOG.verbose("onMessageReceived(%s) @ %d", remoteMessage, remoteMessage.getSentTime());
        JSONObject data = new JSONObject();
        String text = "";
        boolean hasFeature = false;
        String feature = "";
        // This pass only finds the routing key; a "feature" key with an empty value still takes
        // the notification branch, where it matches none of the four names.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            if (entry.getKey().toString().equals("feature")) {
                feature = entry.getValue().toString();
                hasFeature = true;
            }
        }
        if (hasFeature) {
            // Feature messages are shown as a notification that opens the matching screen
            String title = "";
            // "text" and "title" feed the notification; every other pair, "feature" included, goes
            // into the extra. Example: {feature: smart_ocr, title: T, text: B, id: 7} gives title
            // T, text B and an extra holding feature and id as strings.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key.equals("text")) {
                    text = value;
                    continue;
                }
                if (key.equals("title")) {
                    title = value;
                    continue;
                }
                try {
                    data.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Context context = fcmManager.context;
            String packageName = context.getPackageName();
            Intent intent = new Intent();
            intent.putExtra("data", data.toString());
            // Each known feature sets an explicit component and an action read from a string
            // resource; the ar_overlay target lives in a fixed external package, not this app's.
            if (feature.equals("upload_file")) {
                intent.setComponent(new ComponentName(packageName, packageName + ".offline.OfflineMediaActivity"));
                intent.setAction(context.getString(R.string.universal_feature_offline));
            } else if (feature.equals("smart_ocr")) {
                intent.setComponent(new ComponentName(packageName, packageName + ".OCR.liveOCR.PickModelActivity"));
                intent.setAction(context.getString(R.string.universal_feature_ocr));
            } else if (feature.equals("ar_overlay")) {
                intent.setComponent(new ComponentName("com.lanmezo.agent",
                        "com.lanmezo.features.agent.arflow.liveQR.PickARModelActivity"));
                intent.setAction(context.getString(R.string.universal_feature_ar));
            } else if (feature.equals("video_session")) {
                intent.setComponent(new ComponentName(packageName, packageName + ".StartActivity"));
                intent.setAction(context.getString(R.string.universal_feature_start));
            }
            // With request code 0 and FLAG_UPDATE_CURRENT, a later message for the same component
            // and action replaces the extras of an earlier pending intent; FLAG_ONE_SHOT lets it
            // fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            // Creates the channel before the builder names a channel id, since Android 8.0 and
            // later drop notifications posted to a channel that does not exist.
            NotificationChannels.DEFAULT_HIGH.create(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                    context.getString(R.string.universal_default_high_notification_channel_id));
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setSmallIcon(R.drawable.universal_ic_send_24dp);
            builder.setContentTitle(title);
            builder.setAutoCancel(true);
            builder.setContentText(text);
            builder.setOngoing(false);
            builder.setOnlyAlertOnce(true);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            if (notificationManager != null) {
                // The notification id is a fixed resource id, so each new feature message replaces
                // the previous notification instead of stacking up.
                notificationManager.notify(R.string.universal_default_high_notification_channel_id, notification);
            }
        } else {
            // Other messages are posted on the bus, along with any registered event parsed from the data
            EventBus bus = Rtcc.instance().bus();
            // The raw message is posted first, so RemoteMessage subscribers see it before any
            // typed events decoded from it.
            bus.post(remoteMessage);
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                FcmManager.LOG.debug("[%s] -> %s", entry.getKey(), entry.getValue());
                // Only keys registered in the type map are parsed. Each value is decoded as JSON
                // into the registered class.
                Class<?> eventClass = fcmManager.tokenStoreProvider.get().get(entry.getKey());
                if (eventClass == null) {
                    continue;
                }
                try {
                    Object event = JsonMapper.gson.adapter(eventClass).fromJson(entry.getValue());
                    // A value that decodes to null, such as the JSON literal null, is not posted.
                    if (event != null) {
                        bus.post(event);
                    }
                } catch (Exception e) {
                    // Logging instead of rethrowing lets the remaining keys still be decoded and
                    // posted.
                    FcmManager.LOG.error(e);
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        FcmManager fcmManager = Universal.instance.fcmManager;
        // Read before the new token is stored so the log shows old and new values; a null or empty
        // previous token labels the change "fetched", otherwise "refreshed".
        String previousToken = fcmManager.getToken();
        String action = TextUtils.isEmpty(previousToken) ? "fetched" : "refreshed";
        FcmManager.LOG.debug("Token has been automatically %s:\n[%s] -> [%s]", action, previousToken, token);
        fcmManager.tokenStoreCache.get().set(token);
    }
}
