/*
 * Shows a survey either as a non-cancelable dialog or, when the survey is marked immediate, by
 * opening its address straight away and closing. The Survey arrives as a Parcelable intent extra;
 * onCreate drops out at once without one, and otherwise onStart builds the dialog, whose buttons
 * are handled by the sharing listeners given this activity. redirectToSurvey picks a browser
 * package once, caches it in the static CustomTabsHelper.packageNameToUse shared by every caller,
 * and opens the address in a Custom Tab, or as a plain view intent when no package qualifies.
 * onStop dismisses and drops the dialog so the next onStart rebuilds it.
 */
package com.lanmezo.universal.internal.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.internal.model.Survey;

import app.call.core.CustomTabsHelper;
import app.call.Universal;
import app.call.sharing.FinishSurveyListener;
import app.call.sharing.ShowSurveyListener;

import io.xoi.visionlive.R;

import java.util.ArrayList;
import java.util.List;

public class SurveyActivity extends AppCompatActivity {
    public Survey survey;
    public AlertDialog dialog;

    /**
     * Once a package has been cached, later calls skip the lookup; a null result is not cached, so
     * the lookup reruns on every call until one is found. The activity finishes whether or not the
     * launch succeeded.
     */
    public final void redirectToSurvey() {
        Uri uri = survey.uri(this);
        Universal.LOG.info(String.format("Survey redirection: %s", uri));
        String packageName = CustomTabsHelper.packageNameToUse;
        if (packageName == null) {
            // Pick a browser supporting Custom Tabs, preferring the default browser
            PackageManager packageManager = getPackageManager();
            // A generic http address is used only to ask which installed apps can view web pages.
            Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
            ResolveInfo defaultViewHandlerInfo = packageManager.resolveActivity(activityIntent, 0);
            String defaultViewHandlerPackageName;
            if (defaultViewHandlerInfo != null) {
                defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
            } else {
                defaultViewHandlerPackageName = null;
            }
            // Each viewer counts as Custom Tabs capable only if its own package also exposes the
            // Custom Tabs service action.
            List<ResolveInfo> resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0);
            List<String> packagesSupportingCustomTabs = new ArrayList<>();
            for (ResolveInfo info : resolvedActivityList) {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
                serviceIntent.setPackage(info.activityInfo.packageName);
                if (packageManager.resolveService(serviceIntent, 0) != null) {
                    packagesSupportingCustomTabs.add(info.activityInfo.packageName);
                }
            }
            // Selection order: with none supporting, nothing is chosen; with one, it wins; with
            // several, the default viewer wins if it supports Custom Tabs and no app claims
            // specific hosts and paths, otherwise the first of a fixed list of package names
            // found. If nothing matches, the field stays null.
            if (packagesSupportingCustomTabs.isEmpty()) {
                CustomTabsHelper.packageNameToUse = null;
            } else if (packagesSupportingCustomTabs.size() == 1) {
                CustomTabsHelper.packageNameToUse = packagesSupportingCustomTabs.get(0);
            } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                    && !hasSpecializedHandlerIntents(activityIntent)
                    && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
                CustomTabsHelper.packageNameToUse = defaultViewHandlerPackageName;
            } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
                CustomTabsHelper.packageNameToUse = "com.android.chrome";
            } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
                CustomTabsHelper.packageNameToUse = "com.chrome.beta";
            } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
                CustomTabsHelper.packageNameToUse = "com.chrome.dev";
            } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
                CustomTabsHelper.packageNameToUse = "com.google.android.apps.chrome";
            }
            packageName = CustomTabsHelper.packageNameToUse;
        }
        // With no capable package the address goes to whatever app handles ACTION_VIEW; a missing
        // handler is only logged.
        if (packageName == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Universal.LOG.error(e);
            }
        } else {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            builder.enableUrlBarHiding();
            builder.setToolbarColor(ContextCompat.getColor(this, R.color.universal_colorPrimary));
            builder.setStartAnimations(this, android.R.anim.fade_in, android.R.anim.fade_out);
            CustomTabsIntent customTabsIntent = builder.build();
            // Pinning the package makes the tab open in the chosen browser instead of an app
            // chooser.
            customTabsIntent.intent.setPackage(packageName);
            try {
                customTabsIntent.launchUrl(this, uri);
            } catch (ActivityNotFoundException e) {
                Universal.LOG.error(e);
            }
        }
        finish();
    }

    // True when some app handles the intent only for specific hosts or paths
    private boolean hasSpecializedHandlerIntents(Intent intent) {
        try {
            // GET_RESOLVED_FILTER fills resolveInfo.filter, which the loop needs to inspect
            // authorities and paths.
            List<ResolveInfo> handlers = getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            if (handlers != null && handlers.size() != 0) {
                for (ResolveInfo resolveInfo : handlers) {
                    IntentFilter filter = resolveInfo.filter;
                    // A handler counts only if its filter names at least one authority and at
                    // least one path; the first such handler returns true. A runtime failure from
                    // the package manager is logged and treated as false.
                    if (filter == null || filter.countDataAuthorities() == 0
                            || filter.countDataPaths() == 0 || resolveInfo.activityInfo == null) {
                        continue;
                    }
                    return true;
                }
            }
        } catch (RuntimeException e) {
            Log.e("CustomTabsHelper", "Runtime exception while getting specialized handlers");
        }
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(null);

        // Without a survey the activity finishes, so onStart sees isFinishing() and never reads
        // survey.title.
        survey = getIntent().getParcelableExtra("extra.survey");
        if (survey == null) {
            finish();
            return;
        }
        // redirectToSurvey calls finish(), which likewise keeps onStart from showing the dialog.
        if (survey.immediate) {
            redirectToSurvey();
        }
    }


    @Override
    public void onStart() {
        super.onStart();


        if (!isFinishing()) {
            // The dialog is reused across starts while it exists; onStop clears it, so a
            // stopped-then-restarted activity gets a fresh one.
            if (dialog == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(survey.title);
                builder.setPositiveButton(survey.button, new ShowSurveyListener(this));
                builder.setNegativeButton(R.string.universal_cancel, new FinishSurveyListener(this));
                // Not cancelable, so back presses and outside touches cannot close it; only the
                // two buttons end it.
                builder.setCancelable(false);
                dialog = builder.create();
            }
            if(!dialog.isShowing())dialog.show();
        }

    }
    @Override
    public void onStop() {
        // The reference is cleared only after a dismiss; a dialog that was not showing is kept for
        // reuse.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        super.onStop();
    }
}
