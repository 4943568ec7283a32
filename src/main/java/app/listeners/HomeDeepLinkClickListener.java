/*
 * Tries to open a fixed deep-link URI from the home screen. It starts the activity only when at
 * least one installed activity can resolve it.
 */
package app.listeners;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import io.xoi.visionlive.HomeActivity;

import java.util.List;

public class HomeDeepLinkClickListener implements View.OnClickListener {

    public final HomeActivity activity;

    public HomeDeepLinkClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final Uri deepLink = Uri.parse("remoteview://home");
        final Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, deepLink);

        final PackageManager packageManager = activity.getPackageManager();
        // Flag 0 means no extra match filtering is applied when querying.
        final List<ResolveInfo> activities = packageManager.queryIntentActivities(deepLinkIntent, 0);
        final boolean isIntentSafe = activities.size() > 0;

        // When nothing resolves the link, the tap is ignored instead of throwing
        // ActivityNotFoundException.
        if (isIntentSafe) {
            activity.startActivity(deepLinkIntent);
        }
    }
}
