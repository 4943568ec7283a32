/*
 * Keeps the application context for ServiceStarter and DirectoryCleaner and, when MEDIA_EXPORT is
 * enabled, registers the MediaExporter instance on the event bus at construction.
 */
package app.media.export;

import android.content.Context;

import app.support.FeatureFlag;
import net.midanex.sdk.Rtcc;

public class UploadScheduler {
    public final Context context;

    public UploadScheduler(Context context) {
        this.context = context.getApplicationContext();
        if (FeatureFlag.MEDIA_EXPORT.isEnabled(context)) {
            MediaExporter exporter = MediaExporter.getInstance(context);
            Rtcc.instance().bus().register(exporter);
        }
    }
}
