/*
 * Sends an UploadRequest to the picture-group endpoint through Retrofit and reports the outcome to
 * an UploadCallback. A stored agent with a token authenticates with a Bearer header against the
 * agent's environment. Otherwise the request is signed with an AuthHash of the metadata reference
 * against the environment named in the metadata. The call is enqueued, so results arrive
 * asynchronously through onSuccess or onFailure.
 */
package app.media.export;

import android.util.Log;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.media.Metadata;
import com.squareup.moshi.Json;

import app.call.Universal;
import e.a.e.network.ApiFactory;
import e.a.e.network.AuthHash;
import e.a.e.network.LoggingInterceptor;
import app.util.Logger2;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploaderClient {

    public static final Logger2 logger = Logger2.create("UploaderClient", "UploaderClient");

    /**
     * Bundles the metadata and payload with the result handlers; UploadRunnable reads the data
     * from one instance and reports to another.
     */
    public static abstract class UploadCallback {

        public final Metadata metadata;
        public final UploadRequest payload;

        public UploadCallback(final Metadata metadata, final UploadRequest payload) {
            super();
            this.metadata = metadata;
            this.payload = payload;
        }

        public abstract void onSuccess(final String localGroup, final String pictureId);

        public abstract void onFailure();
    }

    /**
     * Moshi maps a body like {"data":{"id":"..."}} onto this class, and the id becomes the
     * pictureId passed to onSuccess.
     */
    public static class UploadResponse {

        @Json(name = "data")
        public UploadData data;

        public static class UploadData {

            @Json(name = "id")
            public String id;
        }
    }

    public static void upload(final Metadata metadata, final UploadRequest request, final UploadCallback callback) {
        // The request is logged at info level only when network logging is at BODY level and the
        // app logger allows info.
        if (ApiFactory.getModelConfig().level == LoggingInterceptor.Level.BODY) {
            final Logger2 log = Universal.LOG;
            final String message = String.valueOf(request);
            if (log.infoEnabled) {
                Log.i(log.tag, message);
            }
        }
        final Agent agent = Universal.instance.preferences.getAgent();

        final Call<UploadResponse> call;
        // Token auth is used whenever both an agent and its token exist; a missing agent or token
        // falls back to the metadata hash.
        if (agent != null && agent.getToken() != null) {
            final UploadApi api = ApiFactory.createService(UploadApi.class, agent.getEnv());
            call = api.createPictureGroup(new StringBuilder("Bearer ").append(agent.getToken()).toString(), request);
        } else {
            final UploadApi api = ApiFactory.createService(UploadApi.class, Environment.with(metadata.environment));
            call = api.createPictureGroupWithHash(new AuthHash(metadata.reference), request);
        }
        call.enqueue(new Callback<UploadResponse>() {
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    final UploadResponse body = response.body();
                    // Success needs a 2xx status and a non-null body; localGroup comes from the
                    // metadata, not from the response.
                    callback.onSuccess(metadata.localGroup, body.data.id);
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                // Transport failures are logged with their Throwable before onFailure; error
                // statuses reach onFailure above without logging.
                if (logger.errorEnabled) {
                    Log.e(logger.tag, "onFailure()", t);
                }
                callback.onFailure();
            }
        });
    }
}
