package app.media.export;

/**
 * Re-runs upload with the task's stored request and metadata. A null request at run time would be
 * passed on as is.
 */
public class UploadRetryTask implements Runnable {
    public final UploadClient.UploadTask task;
    public final UploadClient.UploadTask  callback;

    public UploadRetryTask(UploadClient.UploadTask task, UploadClient.UploadTask callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    public void run() {
        UploadClient.upload(task.request, task.metadata, this.callback);
    }
}
