/*
 * Starts an upload from the metadata and payload carried by request and reports the outcome to
 * callback.
 */
package app.media.export;

public class UploadRunnable implements Runnable {

    public final UploaderClient.UploadCallback request;
    public final UploaderClient.UploadCallback callback;

    public UploadRunnable(final UploaderClient.UploadCallback request, final UploaderClient.UploadCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        // upload only enqueues the call, so run returns before the server responds.
        UploaderClient.upload(request.metadata, request.payload, callback);
    }
}
