/*
 * Uploads media files found in the uploads directory as a foreground service and reports progress
 * and results through notifications. On creation it subscribes to call and scenario events, shows
 * the uploading notification and hands the leftover file pairs to a LoadMetadataTask. Pending
 * uploads go out one at a time through entryIterator: each success writes the cloud group id into
 * matching metadata, saves that batch, and only then sends the next entry. When no entries remain,
 * the leftover pairs are added to queued and UploaderStopTask is posted to the main handler.
 * processQueue walks queued through itemIterator one item at a time while running is set, and
 * stopUploading resets that state; a call or scenario ending stops the service.
 */
package com.lanmezo.universal.media;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.TypedValue;

import com.lanmezo.universal.scenario.Scenario;

import app.call.AppContext;
import app.call.Universal;
import app.call.sharing.OfflineFeature;
import app.media.export.LoadMetadataTask;
import app.media.export.MediaFiles;
import app.media.export.MediaPair;
import app.media.export.SaveMetadataListTask;
import app.media.export.UploadRequest;
import app.media.export.UploadRunnable;
import app.media.export.UploadTask;
import app.media.export.UploaderClient;
import app.media.export.UploaderStopTask;

import app.eventbus.Subscribe;

import io.xoi.visionlive.R;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.midanex.sdk.event.call.StatusEvent;

public class UploaderService extends Service {

    /**
     * queued supplies the position shown in the progress notification, while succeeded and failed
     * are summed by count and byte size in the result notifications.
     */
    public final List<MediaPair> queued = new ArrayList<>(),
                                 succeeded = new ArrayList<>(),
                                 failed = new ArrayList<>();
    /**
     * A non-null currentItem marks an upload in flight; processQueue starts the next item only
     * when it is null again.
     */
    public UploadTask currentTask;
    public MediaPair currentItem;
    /**
     * Must be assigned before processQueue runs, since processQueue calls hasNext on it without a
     * null check.
     */
    public Iterator<MediaPair> itemIterator;
    public boolean running;

    /**
     * Scanned on every successful upload to find entries with the returned local group, so it must
     * be set before any upload succeeds.
     */
    public List<Metadata> metadataList;
    public HashMap<String, PendingUpload> pendingUploads = new HashMap<String, PendingUpload>();
    /**
     * Raw iterator over pendingUploads entries, hence the casts in uploadNext; it must be created
     * before the first uploadNext call.
     */
    public Iterator entryIterator;


    /**
     * Sends one pending upload per call; the next call is made from the success path after its
     * batch is saved, so uploads run strictly one after another.
     */
    public final void uploadNext() {
        if (entryIterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry) entryIterator.next();
            PendingUpload pendingUpload = (PendingUpload) mapElement.getValue();
            UploadRequest uploadRequest = new UploadRequest(pendingUpload.metadata, pendingUpload.attempts);

            UploaderClient.upload(pendingUpload.metadata, uploadRequest, new UploaderClient.UploadCallback(pendingUpload.metadata, uploadRequest) {

                @Override
                public void onFailure() {
                    // A Handler built with no looper binds to the calling thread's looper, so the
                    // retry is posted on that thread.
                    Handler handler = new Handler();
                    Random rand = new Random();
                    // nextInt(5000) yields 0 to 4999, so the retry delay is 1 to 5000 ms.
                    int n = rand.nextInt(5000) + 1;
                    // retry after a random delay
                    handler.postDelayed(new UploadRunnable(this, this), n);

                }

                @Override
                public void onSuccess(String localGroup, String cloudGroupId) {
                    List <Metadata> metadataToSave = new ArrayList <> ();
                    // All metadata sharing the returned local group get the same cloud id and are
                    // saved together; for example, two photos in one local group produce a batch
                    // of two.
                    for (Metadata metadata : metadataList) {
                        if (metadata.localGroup.equals(localGroup)) {
                            metadata.cloudGroup = cloudGroupId;
                            metadataToSave.add(metadata);
                        }
                    }
                    new UploadBatchTask(getApplicationContext(), metadataToSave, new UploadBatchTask.BatchListener() {

                        @Override
                        public void onBatchSaved() {
                            uploadNext();
                        }
                    }).execute();
                }
            });
            // The entry leaves the map whatever the outcome; retries after a failure are driven by
            // the callback, not by the map.
            entryIterator.remove(); // avoids a ConcurrentModificationException
        } else {
            File root = MediaFiles.getUploadsDir(Universal.instance.appContext);
            List<MediaPair> leftovers = MediaFiles.listUploadPairs(root);
            queued.addAll(leftovers);
            // The iterator is recreated after addAll because an ArrayList iterator taken before
            // the list changed would throw on its next use.
            itemIterator = queued.iterator();
            Universal.MAIN_HANDLER.post(new UploaderStopTask(this));
        }
    }

   public void onQueueEmpty() {

   }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Universal.register(this);
        OfflineFeature.MEDIA_UPLOADER.init(this);
        // Uses the same id as the UPLOADING notification, so later show calls update the
        // foreground notification in place.
        startForeground(R.id.universal_media_uploader_uploading_notification_id,
                NotificationType.UPLOADING.build(this).build());

        NotificationType.NO_CONNECTIVITY.cancel(this);
        NotificationType.FAILED_UPLOADS.cancel(this);
        NotificationType.SUCCEEDED_UPLOADS.cancel(this);
        File root = MediaFiles.getUploadsDir(Universal.instance.appContext);
        List<MediaPair> leftovers = MediaFiles.listUploadPairs(root);
        new LoadMetadataTask(UploaderService.this, leftovers).execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps events from calling stopUploading while the service is torn
        // down; false is passed because the service is already being destroyed.
        Universal.unregister(this);
        stopUploading(false);
        super.onDestroy();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onCallStatusEvent(StatusEvent event) {
        switch (event.status) {
            case ENDED:
                stopUploading(true);
                break;
            default:
                break;
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        switch (event.status) {
            case ENDED:
                stopUploading(true);
                break;
            default:
                break;
        }
    }

    /**
     * Clearing running makes processQueue a no-op; the in-flight task is cancelled with
     * interruption, and stopSelf runs only when stopService is true.
     */
    public final void stopUploading(boolean stopService) {
        stopForeground(true);
        running = false;
        currentItem = null;
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        if (stopService) stopSelf();
    }

    public final void showUploadProgress(final MediaPair item) {
        final File image = item.image;
        // 64 dp converted to pixels for the large icon; at a density of 2.0 this is 128 px.
        final int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
        // Returns the cached UPLOADING builder, so icon, text and position overwrite the previous
        // item's values on the same builder.
        NotificationCompat.Builder builder = NotificationType.UPLOADING.build(this);
        builder.setLargeIcon(decodeSampledImage(image, size));
        builder.setContentText(image.getName() + " • " + net.midanex.sdk.Call.Traffic.formatBytes(image.length()));
        // indexOf returns the first equal element, so the third of ten items shows 3/10; an item
        // not in queued would show 0/10.
        AppContext.setContentInfo(builder, queued.indexOf(item) + 1 + "/" + queued.size());
        NotificationType.UPLOADING.show(this, builder.build());
    }

    /**
     * Decodes in two passes, bounds only and then at a power-of-two sample size, so a large photo
     * is never fully loaded; any exception gives a null icon.
     */
    private Bitmap decodeSampledImage(File file, int size) {
        try {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inMutable = false;
            // RGB_565 takes two bytes per pixel, half of ARGB_8888.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), opts);
            int sampleSize = 1;
            // Doubles while both halved dimensions still reach size: for 4000x3000 and 128 the
            // sample goes 2, 4, 8, 16 and stops when 4000/2/16 = 125 falls below 128, giving about
            // 250x188. An unreadable file reports -1 bounds, so the sample stays 1.
            while (opts.outHeight / 2 / sampleSize >= size && opts.outWidth / 2 / sampleSize >= size) {
                sampleSize *= 2;
            }
            opts.inSampleSize = sampleSize;
            opts.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file.getPath(), opts);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Posts nothing for an empty list; the content info reads as count and formatted total bytes.
     */
    public final void showSucceededNotification() {
        if (succeeded.isEmpty()) return;
        NotificationCompat.Builder builder = NotificationType.SUCCEEDED_UPLOADS.build(this);
        AppContext.setContentInfo(builder, succeeded.size() + " • " + net.midanex.sdk.Call.Traffic.formatBytes(totalSize(succeeded)));
        NotificationType.SUCCEEDED_UPLOADS.show(this, builder.build());
    }

    public final void showFailedNotification() {
        if (failed.isEmpty()) return;
        NotificationCompat.Builder builder = NotificationType.FAILED_UPLOADS.build(this);
        AppContext.setContentInfo(builder, failed.size() + " • " + net.midanex.sdk.Call.Traffic.formatBytes(totalSize(failed)));
        NotificationType.FAILED_UPLOADS.show(this, builder.build());
    }

    /**
     * Sums with a long so many large files cannot overflow an int; an empty list gives 0.
     */
    public static long totalSize(List<MediaPair> pairs) {
        long sum = 0;
        for (MediaPair item : pairs) {
            sum += item.lengthInBytes;
        }
        return sum;
    }


    /**
     * Synchronized so two callers cannot both see currentItem as null and start two tasks; once
     * the iterator is exhausted it posts both result notifications and stops the service.
     */
    public final synchronized void processQueue() {
        if (running && currentItem == null) {
            if (itemIterator.hasNext()) {
                currentItem = itemIterator.next();
                showUploadProgress(currentItem);
                currentTask = new UploadTask(this, currentItem);
                currentTask.execute();
            } else {
                showSucceededNotification();
                showFailedNotification();
                stopUploading(true);
            }
        }
    }

    /**
     * Starts this service when fired; FLAG_UPDATE_CURRENT updates an existing matching intent, and
     * callers pass their notification id as requestCode so each notification gets its own
     * PendingIntent.
     */
    public static PendingIntent createPendingIntent(Context context, int requestCode) {
        return PendingIntent.getService(
                context.getApplicationContext(),
                requestCode,
                new Intent(context.getApplicationContext(), UploaderService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static class UploadBatchTask extends SaveMetadataListTask {
        public final BatchListener listener;

        public UploadBatchTask(Context context, List<Metadata> list, BatchListener listener) {
            super(context, list);
            this.listener = listener;
        }

        /**
         * The listener fires after the parent's post-execute step, so uploadNext continues only
         * after the batch has been handled.
         */
        @Override
        public void onPostExecute(List<Metadata> result) {
            super.onPostExecute(result);
            listener.onBatchSaved();
        }

        public interface BatchListener {
            void onBatchSaved();
        }
    }

    /**
     * attempts starts at 0 and is passed to each UploadRequest; as an inner class each instance
     * keeps a reference to the service.
     */
    public class PendingUpload {
        public int attempts = 0;
        public Metadata metadata;

        public PendingUpload(Metadata metadata) {
            this.metadata = metadata;
        }
    }

    /**
     * Each constant pairs a notification id with its builder; the default show replaces by id and
     * the default cancel removes by id.
     */
    public enum NotificationType {
        UPLOADING(R.id.universal_media_uploader_uploading_notification_id) {
            // Enum constants are single per process, so the builder is made once, with the first
            // service passed in, and every later call gets that same object.
            public NotificationCompat.Builder cachedBuilder;
            @Override
            public NotificationCompat.Builder build(UploaderService service) {
                if (cachedBuilder != null) return cachedBuilder;
                NotificationCompat.Builder builder = createBuilder(service);

                builder.setCategory(Notification.CATEGORY_PROGRESS);

                builder.setPriority(Notification.PRIORITY_HIGH);

                builder.setContentTitle(service.getText(R.string.universal_media_uploader_notification_uploading_title));
                // Max 0 and progress 0 with indeterminate true give an animated bar with no
                // percentage.
                builder.setProgress(0, 0, true);
                builder.setSmallIcon(android.R.drawable.stat_sys_upload);
                // Ongoing and not auto-cancelled so the user cannot dismiss it mid-upload; only
                // the first post alerts, not each item update.
                builder.setOngoing(true);
                builder.setAutoCancel(false);
                builder.setOnlyAlertOnce(true);

                cachedBuilder = builder;
                return builder;
            }

            // This is the foreground notification, so it is removed through stopForeground rather
            // than by id.
            @Override
            public void cancel(UploaderService service) {
                service.stopForeground(true);
            }
        },

        CORRUPTED_UPLOAD(R.id.universal_media_uploader_corrupted_notification_id) {
            @Override
            public NotificationCompat.Builder build(UploaderService service) {
                NotificationCompat.Builder builder = createBuilder(service);
                builder.setCategory(Notification.CATEGORY_ERROR);
                builder.setContentTitle(service.getText(R.string.universal_media_uploader_notification_corrupted_title));
                builder.setSmallIcon(R.drawable.universal_ic_warning_white_24dp);
                return builder;
            }
        },

        SUCCEEDED_UPLOADS(R.id.universal_media_uploader_success_notification_id) {
            @Override
            public NotificationCompat.Builder build(UploaderService service) {
                NotificationCompat.Builder builder = createBuilder(service);
                builder.setCategory(Notification.CATEGORY_STATUS);
                builder.setSmallIcon(R.drawable.universal_ic_cloud_done_white_24dp);
                builder.setContentTitle(service.getText(R.string.universal_media_uploader_notification_succeeded_title));
                return builder;
            }

            @Override
            public void show(UploaderService service, Notification notification) {
                // A random tag gives each run its own notification instead of replacing the
                // previous summary.
                showTagged(service, UUID.randomUUID().toString(), notification);
            }
        },

        FAILED_UPLOADS(R.id.universal_media_uploader_fail_notification_id) {
            @Override
            public NotificationCompat.Builder build(UploaderService service) {
                NotificationCompat.Builder builder = createBuilder(service);
                builder.setCategory(Notification.CATEGORY_ERROR);
                builder.setSmallIcon(R.drawable.universal_ic_warning_white_24dp);
                builder.setContentTitle(service.getText(R.string.universal_media_uploader_notification_failed_title));
                builder.setContentText(service.getText(R.string.universal_media_uploader_notification_failed_text));
                // Tapping the notification starts the uploader service again.
                builder.setContentIntent(createPendingIntent(service, notificationId));
                return builder;
            }

            @Override
            public void show(UploaderService service, Notification notification) {
                showTagged(service, UUID.randomUUID().toString(), notification);
            }
        },

        NO_CONNECTIVITY(R.id.universal_media_uploader_no_connectivity_notification_id) {
            @Override
            public NotificationCompat.Builder build(UploaderService service) {
                NotificationCompat.Builder builder = createBuilder(service);
                builder.setCategory(Notification.CATEGORY_ERROR);
                builder.setSmallIcon(R.drawable.universal_ic_cloud_off_white_24dp);
                builder.setContentTitle(service.getText(R.string.universal_media_uploader_notification_network_title));
                builder.setContentText(service.getText(R.string.universal_media_uploader_notification_network_text));
                builder.setContentIntent(createPendingIntent(service, notificationId));
                return builder;
            }
        };

        public final int notificationId;

        NotificationType(int notificationId) {
            this.notificationId = notificationId;
        }

        public void cancel(UploaderService service) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            //noinspection ConstantConditions
            manager.cancel(notificationId);
        }

        public void show(UploaderService service, Notification notification) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            //noinspection ConstantConditions
            manager.notify(notificationId, notification);
        }

        public void showTagged(UploaderService service, String id, Notification notification) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            //noinspection ConstantConditions
            manager.notify(id, notificationId, notification);
        }

        public abstract NotificationCompat.Builder build(UploaderService service);

        /**
         * Shared defaults: channel id from resources, default priority that UPLOADING raises,
         * auto-cancel that UPLOADING turns off, and local only so it is not bridged to other
         * devices.
         */
        public static NotificationCompat.Builder createBuilder(UploaderService service) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, service.getString(R.string.universal_media_uploader_notification_channel_id));
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setColor(ContextCompat.getColor(service, R.color.universal_colorNotification));
            builder.setLargeIcon(AppContext.getLargeIcon(service));
            builder.setAutoCancel(true);
            builder.setLocalOnly(true); // local only
            return builder;
        }
    }

    /**
     * One-shot alarm that wakes the device 60000 ms of elapsed realtime from now and broadcasts to
     * UploadReceiver; a matching PendingIntent for this intent is reused, so a second call
     * replaces the pending alarm rather than adding one.
     */
    public static void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, UploadReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000, pIntent);
    }
}
