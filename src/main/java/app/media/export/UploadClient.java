/*
 * Sends one picture upload and feeds its outcome back into the uploader service's queue. upload
 * picks the credentials: with no stored agent token it sends an AuthHash of the metadata reference
 * to the metadata's environment, otherwise the agent's Bearer token to the agent's environment.
 * Items without a reference are deleted and reported without any request. Responses reach
 * UploadTask, which acts only for the service's current item: it clears currentItem, records the
 * pair as succeeded or failed, posts an UploadEvent to the event bus and calls processQueue.
 */
package app.media.export;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import app.call.Universal;
import e.a.e.network.ApiFactory;
import e.a.e.network.AuthHash;
import e.a.e.network.LoggingInterceptor;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.UploaderService;
import app.util.Logger2;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.util.Random;

import net.midanex.sdk.Rtcc;

public class UploadClient {

    public static final Logger2 LOG = Logger2.create("UploaderClient", "UploaderClient");

    public static void upload(UploadRequest2 req, Metadata m, UploadCallback callback) {
        if (LOG.debugEnabled) Log.d(LOG.tag, "upload()");
        // The full request is logged only when the network logging level is BODY.
        if (ApiFactory.getModelConfig().level == LoggingInterceptor.Level.BODY) {
            if (Universal.LOG.infoEnabled) Log.i(Universal.LOG.tag, String.valueOf(req));
        }
        if (m.reference == null) {
            // Without a reference the media cannot be uploaded: drop it and hand the error to a background task
            UploadTask task = (UploadTask) callback;
            Universal.LOG.warn(new StringBuilder("Error to upload: ").append(task.pair).toString());
            task.pair.delete();
            UploaderService service = task.serviceRef.get();
            if (service != null) {
                MediaPair pair = task.pair;
                Metadata metadata = task.metadata;
                Context applicationContext = service.getApplicationContext();
                // Nothing is reported when the service is gone, and the queue is not advanced on
                // this path.
                AsyncTask.execute(new UploadFailureWithMetadataNotifier(service, pair, applicationContext, metadata));
            }
            return;
        }
        Agent agent = Universal.instance.preferences.getAgent();

        if(agent == null || agent.getToken() == null){
            Environment env = Environment.with(m.environment);
            UploadApi gateway = ApiFactory.createService(UploadApi.class, env);

            String token = m.reference;
            Call<Void> call = gateway.uploadPictureWithHash(new AuthHash(token), req);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        if (LOG.debugEnabled) Log.d(LOG.tag, "onResponse()");
                        ((UploadTask) callback).onSuccess();
                    } else {
                        // A non-2xx status is handled like a transport error: both end in
                        // onFailure, which may schedule the retry.
                        LOG.warn(new StringBuilder("onResponse() ").append(response.raw().code()).append(" ").append(response.raw().message()).toString());
                        ((UploadTask) callback).onFailure();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (LOG.errorEnabled) Log.e(LOG.tag, "onFailure()", t);
                    ((UploadTask) callback).onFailure();
                }
            });
        } else {
            UploadApi gateway = ApiFactory.createService(UploadApi.class, agent.getEnv());
            String token = agent.getToken();

            Call<Void> call = gateway.uploadPicture("Bearer " + token, req);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        if (LOG.debugEnabled) Log.d(LOG.tag, "onResponse()");
                        ((UploadTask) callback).onSuccess();
                    } else {
                        LOG.warn(new StringBuilder("onResponse() ").append(response.raw().code()).append(" ").append(response.raw().message()).toString());
                        ((UploadTask) callback).onFailure();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (LOG.errorEnabled) Log.e(LOG.tag, "onFailure()", t);
                    ((UploadTask) callback).onFailure();
                }
            });
        }
    }

    /**
     * Holds the service weakly, so a pending network callback does not keep it alive; each queue
     * step checks get() for null.
     */
    public static class UploadTask implements UploadCallback {
        public final WeakReference<UploaderService> serviceRef;
        public final MediaPair pair;
        public final Metadata metadata;
        /**
         * Non-final and nullable: a non-null value permits one retry in onFailure, while null
         * means the next failure reschedules.
         */
        public UploadRequest2 request;

        public UploadTask(UploaderService service, MediaPair pair, Metadata metadata, UploadRequest2 request) {
            this.serviceRef = new WeakReference<>(service);
            this.pair = pair;
            this.metadata = metadata;
            this.request = request;
        }

        /**
         * A null request means no retry: the item is marked failed, the alarm is set to try it
         * again later, and the queue moves on. Otherwise the request is retried once, reporting to
         * a task without request.
         */
        public void onFailure() {
            Universal.LOG.warn(new StringBuilder("Failed to upload: ").append(pair).toString());

            if(request == null) {
                final UploaderService service = serviceRef.get();
                if (service != null) {
                    final MediaPair arg0 = pair;
                    final Metadata arg1 = metadata;
                    final MediaPair fromQueue = service.currentItem;

                    // Results for a pair that is not the current item are dropped, so neither
                    // list, the event bus nor the queue changes.
                    if (fromQueue != arg0) {
                        return;
                    }

                    // The slot is cleared and the pair recorded before processQueue runs.
                    service.currentItem = null;
                    service.failed.add(fromQueue);

                    Rtcc.instance().bus().post(new UploadEvent(arg0, arg1, UploadEvent.UploadState.RESCHEDULED));
                    UploaderService.scheduleAlarm(service.getApplicationContext());

                    service.processQueue();
                }
            } else{
                // retry the same request after a random delay of up to 10 seconds
                Handler handler = new Handler();
                Random randomGenerator = new Random();
                // nextInt(10000) gives 0 to 9999, so the delay is 1 to 10000 ms; a draw of 0 fires
                // after 1 ms.
                int random = randomGenerator.nextInt(10000) + 1;
                // The retry reuses this task's request but reports to a fresh task with a null
                // request, so a second failure reschedules instead of retrying again. If the
                // service is already gone, that task skips all queue work.
                handler.postDelayed(new UploadRetryTask(this, new UploadTask(serviceRef.get(), pair, metadata, null)), random);
            }

        }

        public void onSuccess() {
            // The pair is deleted before the service check, so it goes even when the service is
            // gone or busy with another item.
            pair.delete();
            final UploaderService service = serviceRef.get();
            if (service != null) {
                final MediaPair arg0 = pair;
                final Metadata arg1 = metadata;
                final MediaPair fromQueue = service.currentItem;

                if (fromQueue != arg0) {
                    return;
                }

                service.currentItem = null;
                service.succeeded.add(fromQueue);

                Rtcc.instance().bus().post(new UploadEvent(arg0, arg1, UploadEvent.UploadState.SUCCESS));

                service.processQueue();
            }

        }
    }

    /**
     * Has no methods; upload casts any instance it gets to UploadTask.
     */
    public interface UploadCallback {
    }
}
