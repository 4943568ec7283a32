/*
 * Shows a waiting screen while a scenario brings up a call, and closes it once the scenario or the
 * call reaches a point where waiting is over. Bus events, received only between onStart and
 * onStop, drive the screen: ACD queue and external ACD events fill the title, message and progress
 * views, consent requests open a dialog that cannot be cancelled, and display-name requests swap
 * the loading layout for a name form. finishIfScenarioDone is checked on creation, on start and on
 * each scenario status event. finishLoading sets finishRequested so that onStop does not interrupt
 * the scenario after a deliberate close. A 60 second timer started in onCreate interrupts the
 * scenario when no call exists by then, and opens the session token URI with a missed reason.
 */
package com.lanmezo.universal.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.consent.ConsentResultEvent;
import com.lanmezo.universal.displayname.DisplayNameRequestEvent;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import app.call.AppContext;
import app.call.Universal;
import app.sdk.call.consent.Consent;
import app.ui.displayname.TextConfirmListener;
import app.ui.displayname.DisplayNameResultHandler;
import app.ui.displayname.SelectionConfirmListener;
import app.call.step.ExternalAcdStep;
import e.a.e.model.ConsentGroup;
import app.session.state.UsecaseBuilder;
import app.support.FeatureFlag;
import app.live.model.Language;
import app.live.model.Settings;

import io.xoi.visionlive.R;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.StatusEvent;

import app.call2.RequestTracker.Request;
import app.eventbus.Subscribe;

/**
 * Loading activity that will be displayed in front when we enter a scenario. It is important to note that once the loading is complete, the activity
 * should be finished.
 * <p>
 * Events handled by this activity: <ul> <li>ConsentRequestEvent</li> <li>DisplayNameRequestEvent</li> <li>HttpAcdRequest</li>
 * <li>AcdQueueEvent</li> <li>AcdReadyEvent</li> <li>Status Call event</li> <li>CallReportEvent</li> <li>Scenario status event</li>
 * </ul>
 * <p>
 */
public class UniversalLoadingActivity extends AppCompatActivity {
    public final static int ZERO_CODE = 0;
    /**
     * Obtained in onCreate and read only in onStop. If onCreate returns early it stays null, but
     * both early paths go through finishLoading, so onStop returns before reading it.
     */
    public KeyguardManager keyguardManager;
    /**
     * Set only by finishLoading; onStop reads it to tell a deliberate close from the user leaving,
     * and only the latter may interrupt the scenario.
     */
    public boolean finishRequested;
    /**
     * The single consent dialog on screen, or null; showConsentDialog replaces it and
     * dismissDialog clears it.
     */
    public AlertDialog consentDialog;

    /**
     * These views are looked up in onCreate after setContentView and stay null when onCreate
     * returns early, which is why the update methods null-check the title, message and progress
     * views before each use.
     */
    public LinearLayout loadingLayout;
    public UniversalDisplayName displayNameView;
    public TextView titleView;

    public TextView messageView;

    public View progressView;
    /**
     * Created at most once in onCreate; cancelled by finish, onDestroy and the call status event
     * with ordinal 3.
     */
    public CountDownTimer timeoutTimer = null;

    /**
     * Resolves the loading activity class from the manifest meta-data key
     * "com.lanmezo.universal.LoadingActivity". Any failure (no meta-data, unknown class, not an
     * Activity) is swallowed and yields null, so callers must handle a null intent.
     */
    public static Intent getLoadingIntent(Context context) {
        Class<? extends Activity> activityClass = null;
        String packageName = context.getPackageName();
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            if (metaData.containsKey("com.lanmezo.universal.LoadingActivity")) {
                Class<?> res = AppContext.classForName(metaData.getString("com.lanmezo.universal.LoadingActivity"), packageName);
                if (res != null && Activity.class.isAssignableFrom(res)) {
                    activityClass = res.asSubclass(Activity.class);
                }
            }
        } catch (Exception e) {
            // ignored
        }
        if (activityClass != null) {
            Intent loadingIntent = new Intent(context, activityClass);
            // NEW_TASK lets a non-Activity context such as an application context start the
            // screen; SINGLE_TOP reuses an instance already on top of the task instead of stacking
            // a second one.
            loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return loadingIntent;
        }
        return null;
    }

    public static void startLoadingActivity(Context context) {
        // With the flag off, no loading screen is ever started, whatever the manifest declares.
        if (!FeatureFlag.LOADING_ACTIVITY.isEnabled(context)) {
            // feature disabled, don't do anything
            return;
        }
        Intent loadingIntent = getLoadingIntent(context);
        if (loadingIntent != null) {
            // Checking that a component handles the intent first means a class named in meta-data
            // but missing from the manifest is skipped instead of making startActivity throw.
            if (loadingIntent.resolveActivity(context.getPackageManager()) != null) {
                // Only this class is started with the fade in and fade out animation; any other
                // configured activity gets the default transition.
                if (loadingIntent.getComponent().getClassName().equals(UniversalLoadingActivity.class.getName())) {
                    context.startActivity(loadingIntent, ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle());
                } else {
                    context.startActivity(loadingIntent);
                }
            }
        }
    }

    public final void dismissDialog() {
        // Clearing the field makes repeated calls no-ops, so finishLoading and showConsentDialog
        // can call this freely.
        if (consentDialog != null) {
            consentDialog.dismiss();
            consentDialog = null;
        }
    }

    public final void finishLoading() {
        // The flag is set before finish() because onStop runs after finishing and must see it to
        // leave the scenario alone.
        this.finishRequested = true;
        dismissDialog();
        finish();
    }

    public final boolean finishIfScenarioDone() {
        // Starts as true, so when no scenario exists the screen closes at once.
        boolean finish = true;
        Scenario scenario = Universal.instance.scenarioManager.scenario;
        if (scenario != null) {
            // States with ordinal 0 or 1 close only once the call is ACTIVE, ordinal 2 always
            // closes, and any other ordinal keeps the screen open.
            switch (scenario.state.ordinal()) {
                case 0:
                case 1:
                    // while the scenario runs, keep the loading screen until the call is active
                    Call call = Rtcc.instance().call().call;
                    finish = call != null && call.status == Call.CallStatus.ACTIVE;
                    break;
                case 2:
                    break;
                default:
                    finish = false;
                    break;
            }
        }
        if (finish) {
            finishLoading();
        }
        // The result lets onCreate and onStart skip their setup when the screen is already
        // closing.
        return finish;
    }

    public final void showConsentDialog(final Consent consent) {
        // Any earlier dialog is dismissed first, so at most one consent dialog is shown at a time.
        dismissDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(AppContext.getIcon(this));
        builder.setTitle(consent.title);
        builder.setMessage(consent.message);

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Locking on the consent keeps the status write and the posted result together
                // with respect to other code that locks the same object.
                synchronized (consent) {
                    if (consent.status != Consent.Status.PENDING) {
                        if (Universal.LOG.warnEnabled) {
                            Log.w(Universal.LOG.tag, "Consent already accepted or refused!");
                        }
                    }
                    // Only the positive and negative buttons share this listener, so any other
                    // value of which is treated as a refusal; the neutral button has its own
                    // listener.
                    consent.status = which == DialogInterface.BUTTON_POSITIVE ? Consent.Status.ACCEPTED : Consent.Status.REFUSED;
                    Rtcc.instance().bus().post(new ConsentResultEvent(consent));
                }
            }
        };
        builder.setPositiveButton(consent.positiveButton, dialogListener);
        builder.setNegativeButton(consent.negativeButton, dialogListener);

        // we create a fake button but we override the view of the button later on
        builder.setNeutralButton(consent.termsLabel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Not cancelable, so back and outside touches cannot close the dialog without one of the
        // two answers.
        builder.setCancelable(false);
        consentDialog = builder.create();
        // The dialog must be shown before getButton, since AlertDialog creates its buttons only
        // then and returns null before.
        consentDialog.show();

        // override the view of the fake termsLabel button created above
        Button button = consentDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (button != null) {
            // Replacing the neutral button's click listener after show keeps the dialog open when
            // the terms link is opened, because the builder listener would dismiss it on any
            // click.
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String termsUrl = consent.termsUrl;
                    Uri uri = termsUrl != null ? Uri.parse(termsUrl) : null;
                    if (uri != null) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // A failure such as no app handling the URI is only printed; the dialog
                        // stays open.
                        try {
                            startActivity(viewIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public final void updateQueueView() {
        // A pending request from the SDK's ACD takes priority; otherwise an external ACD step's
        // request is shown; with neither, only the progress indicator remains and both texts are
        // cleared and hidden.
        Request acdQueueRequest = Rtcc.instance().acd().pending;
        if (acdQueueRequest != null) {
            showAcdQueueState(acdQueueRequest);
        } else {
            Scenario scenario = Universal.instance.scenarioManager.scenario;
            Step currentStep = scenario != null ? scenario.getCurrentStep() : null;
            if (currentStep instanceof ExternalAcdStep) {
                HttpAcdRequest acdRequest = ((ExternalAcdStep) currentStep).request;
                if (acdRequest != null) {
                    showAcdRequest(acdRequest);
                    return;
                }
            }

            // Fallback state: a bare spinner with no title or message.
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
            if (titleView != null) {
                titleView.setText(null);
                titleView.setVisibility(View.GONE);
            }
            if (messageView != null) {
                messageView.setText(null);
                messageView.setVisibility(View.GONE);
            }
        }
    }

    public final void showAcdRequest(HttpAcdRequest request) {
        CharSequence title = null;
        try {
            title = getText(R.string.universal_acd_title);
        } catch (Exception e) {
            // ignored, the title is cleared
        }
        if (titleView != null) {
            titleView.setText(title);
        }
        // Status ordinals 2, 3 and 4 hide the progress and clear the message, 1 and 5 show the
        // estimated wait with progress, and any other ordinal shows progress with an empty
        // message.
        switch (request.status.ordinal()) {
            case 2:
            case 3:
            case 4:
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                if (messageView != null) {
                    messageView.setText(null);
                }
                break;
            case 1:
            case 5:
                // formatElapsedTime takes seconds, so an estimatedTime of 125 becomes "02:05"
                // before being placed into the message string.
                String duration = DateUtils.formatElapsedTime(request.estimatedTime);
                String message = null;
                try {
                    message = getString(R.string.universal_acd_message_estimated_wait_time, duration);
                } catch (Exception e) {
                    // ignored, the message is cleared
                }
                if (messageView != null) {
                    messageView.setText(message);
                }
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                if (messageView != null) {
                    messageView.setText(null);
                }
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
                break;
        }
        // Both text views end up visible in every branch, even when their text was cleared.
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
        }
        if (messageView != null) {
            messageView.setVisibility(View.VISIBLE);
        }
    }

    public final void showAcdQueueState(Request acdQueueRequest) {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        // A cancelled request hides the title and message, but the progress view stays visible.
        boolean showText = !acdQueueRequest.cancelled;
        CharSequence title = null;
        try {
            title = getText(R.string.universal_acd_title);
        } catch (Exception e) {
            // ignored, the title is cleared
        }
        if (titleView != null) {
            titleView.setText(title);
        }
        if (titleView != null) {
            titleView.setVisibility(showText ? View.VISIBLE : View.GONE);
        }
        CharSequence text = null;
        if (showText) {
            // A ready request shows the fixed ready message instead of the queue position.
            if (acdQueueRequest.ready) {
                try {
                    text = getText(R.string.universal_acd_message_ready);
                } catch (Exception e) {
                    // ignored, the message is cleared
                }
            } else {
                try {
                    // The position and queue length fill the format arguments in that order, for
                    // example index 3 and length 10.
                    text = getString(R.string.universal_acd_message_queue, acdQueueRequest.index, acdQueueRequest.length);
                } catch (Exception e) {
                    // ignored, the message is cleared
                }
            }
        }
        if (messageView != null) {
            messageView.setText(text);
        }
        if (messageView != null) {
            messageView.setVisibility(showText ? View.VISIBLE : View.GONE);
        }
    }

    @Override public void finish() {
        // The guard avoids finishing twice when finishLoading and the system both close the
        // activity.
        if (!isFinishing()) {
            super.finish();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // The fade is applied on every call, including when the activity was already finishing.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // events
    @Subscribe public void onAcdQueueEvent(AcdQueueEvent event) {
        showAcdQueueState(event.request);
    }

    // events
    @Subscribe public void onAcdReadyEvent(AcdReadyEvent event) {
        // A ready event carries the request with its ready field set, which showAcdQueueState
        // turns into the ready message.
        showAcdQueueState(event.request);
    }

    @Subscribe public void onCallReportEvent(CallReportEvent event) {
        // Any call report ends the wait, whatever the report holds.
        finishLoading();
    }

    @Subscribe public void onCallStatusEvent(StatusEvent event) {
        // Status ordinal 3 only stops the timeout so the screen no longer expires, ordinal 4
        // closes the screen, and all other statuses are ignored.
        switch (event.status.ordinal()) {
            case 3:
                // cancel call request timer
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                break;
            case 4:
                finishLoading();
                break;
        }
    }

    // events
    @Subscribe public void onConsentRequestEvent(ConsentRequestEvent event) {
        showConsentDialog(event.request);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Universal.LOG.info("UniversalLoadingActivity.onCreate() Scenario status is " + Universal.instance.scenarioManager.getStatus());
        setFinishOnTouchOutside(false);
        // An intent relaunched from the recent tasks list is not a live scenario start, so the
        // screen closes immediately without building the layout or starting the timer.
        boolean sticky = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (sticky) {
            finishLoading();
            return;
        }
        if (finishIfScenarioDone()) {
            return;
        }
        setContentView(R.layout.universal_activity_loading);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        titleView = (TextView) findViewById(R.id.universal_loading_title);
        messageView = (TextView) findViewById(R.id.universal_loading_message);
        progressView = findViewById(R.id.universal_loading_progress);

        displayNameView = (UniversalDisplayName) findViewById(R.id.display);
        // The name form stays hidden until a DisplayNameRequestEvent arrives.
        displayNameView.setVisibility(View.GONE);

        loadingLayout = (LinearLayout) findViewById(R.id.load);
        updateQueueView();
        // start 60 s call request timer
        if (timeoutTimer == null) {
            // Total 60000 ms with a 10000 ms tick; onTick does nothing, so only onFinish has any
            // effect.
            timeoutTimer = new CountDownTimer(60000, 10000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    Call activeCall = Rtcc.instance().call().call;
                    // The timeout acts only when no call object exists at all; a call in any
                    // status stops it.
                    if (activeCall == null) {
                        Toast.makeText(UniversalLoadingActivity.this, "Call request time out. Please try again later.", Toast.LENGTH_LONG).show();
                        // The scenario is interrupted here directly, because finishLoading sets
                        // finishRequested and onStop will then skip its own interruption.
                        Universal.instance.scenarioManager.interrupt();
                        finishLoading();
                        if (UsecaseBuilder.current() != null && UsecaseBuilder.current().state.token != null) {
                            String uri = UsecaseBuilder.current().state.token;
                            Uri localeUri = Uri.parse(uri);
                            // The missed reason is appended as the first query parameter when the
                            // token has none, or after the existing ones, for example ?a=1 becomes
                            // ?a=1&reason=missed.
                            if (localeUri.getQueryParameterNames().isEmpty()) {
                                uri = uri + "?reason=missed";
                            } else {
                                uri = uri + "&reason=missed";
                            }
                            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            try {
                                startActivity(browse);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }.start();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps onFinish from running after the activity is destroyed.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();;
        }
    }

    // events
    @Subscribe public void onDisplayNameRequestEvent(DisplayNameRequestEvent event) {

        // hide loading layout, show display name view
        ConsentGroup req = event.request;
        // Depends on onCreate having built the layout; the event only arrives while registered
        // between onStart and onStop.
        loadingLayout.setVisibility(View.GONE);
        displayNameView.setVisibility(View.VISIBLE);
        UniversalDisplayName name = displayNameView;
        String mode = UsecaseBuilder.current().state.queueId;
        DisplayNameResultHandler handler = new DisplayNameResultHandler(this, req);
        // The string "mandatory" hides the skip button, and a null value hides both the skip
        // button and the name input; any other value leaves both visible.
        if (mode != null && mode.equals("mandatory")) {
            name.skipButton.setVisibility(View.GONE);
        }
        if (mode == null) {
            name.skipButton.setVisibility(View.GONE);
            name.displayNameLayout.setVisibility(View.GONE);
        }
        Settings.Enabled.LanguageISO6391 type = req.type;
        List<Language> items = req.items;
        boolean mandatory = req.mandatory;
        // The language picker is shown only when a type and an item list are present and the
        // request is mandatory.
        if (type != null && items != null && mandatory) {
            Context context = name.getContext();
            // The spinner lists language names, while selection is matched on language tags
            // against the type's value.
            ArrayList<String> names = new ArrayList<>(items.size());
            for (Language language : items) {
                names.add(language.name);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            name.languageSpinner.setAdapter(adapter);
            Spinner spinner = name.languageSpinner;
            String tag = type.value;
            // position of the current language, -1 when it is not in the list
            int selection = -1;
            int index = 0;
            for (Language language : items) {
                if (Objects.equals(language.tag, tag)) {
                    selection = index;
                    break;
                }
                index++;
            }
            spinner.setSelection(selection);
            name.liveTranslationLayout.setVisibility(View.VISIBLE);
        } else {
            name.liveTranslationLayout.setVisibility(View.GONE);
        }
        // Both buttons share one result handler; the OK and skip buttons get different confirm
        // listeners built from the same type, items and mandatory flag.
        name.okButton.setOnClickListener(new TextConfirmListener(name, type, items, mandatory, handler));
        name.skipButton.setOnClickListener(new SelectionConfirmListener(name, type, items, mandatory, handler));
    }

    @Subscribe public void onExternalAcdRequest(HttpAcdRequest request) {
        showAcdRequest(request);
    }

    // events
    @Subscribe public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        // The return value is not needed here; the screen simply closes when the scenario state
        // allows it.
        finishIfScenarioDone();
    }

    @Override public void onStart() {
        super.onStart();
        // Registering before the checks means events posted from now on reach this activity;
        // onStop unregisters to balance it.
        Universal.register(this);
        // If the scenario is already done, the screen closes and the rest of the refresh is
        // skipped.
        if (finishIfScenarioDone()) {
            return;
        }
        // Refreshing here restores the queue text after the screen comes back to the foreground,
        // since events sent while stopped were not received.
        updateQueueView();

        UsecaseBuilder builder = UsecaseBuilder.current();
        if (builder != null) {
            Consent consent = builder.usecase.attributes.guest.extras;
            boolean shown = builder.state.muted;
            // A consent that is still PENDING is shown again, for example after a recreated
            // activity lost its dialog, unless state.muted is set; otherwise any dialog is
            // removed.
            if (consent == null || consent.status != Consent.Status.PENDING || shown) {
                dismissDialog();
            } else {
                showConsentDialog(consent);
            }
        } else {
            dismissDialog();
        }

    }

    @Override public void onStop() {
        // Unregistering first stops events from updating views while the activity is not visible.
        Universal.unregister(this);
        super.onStop();
        // After a deliberate close through finishLoading, the scenario is left as it is.
        if (finishRequested) {
            return;
        }
        boolean changingConfiguration = isChangingConfigurations();
        // once the activity is finishing for any other reason than a configuration change, we interrupt the scenario
        if (!changingConfiguration && isFinishing())
        {
            dismissDialog();
            Scenario scenario = Universal.instance.scenarioManager.scenario;
            Call activeCall = Rtcc.instance().call().call;
            // if the call is not ACTIVE
            boolean notActiveCall = activeCall == null || activeCall.status != Call.CallStatus.ACTIVE;
            // interrupt the scenario while it is ACTIVE and the call is not
            if (scenario != null && (scenario.state == Scenario.State.ACTIVE && notActiveCall)) {
                // When the keyguard is locked, the scenario is left running instead of being
                // interrupted.
                if (keyguardManager.isKeyguardLocked()) {
                    if (Universal.LOG.debugEnabled) {
                        Log.d(Universal.LOG.tag, "Keyguard is active, wait for user action");
                    }
                } else {
                    scenario.interrupt();
                }
            }
        }

    }
}
