/*
 * Runnable that starts UploaderService only when the uploads folder holds at least one .png or
 * .jpg. From API 26 it uses startForegroundService, which obliges the service to call
 * startForeground shortly after it starts.
 */
package app.media.export;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanmezo.universal.media.UploaderService;

public class ServiceStarter implements Runnable {
    public final UploadScheduler manager;

    public ServiceStarter(UploadScheduler uploadScheduler) {
        this.manager = uploadScheduler;
    }

    @Override
    public void run() {
        if (MediaFiles.hasPendingUploads(manager.context)) {
            Context context = manager.context;
            Intent intent = new Intent(context, UploaderService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }
}
