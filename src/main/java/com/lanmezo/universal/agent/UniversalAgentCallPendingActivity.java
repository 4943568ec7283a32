/*
 * Shows a dialog that can appear over the lock screen and asks the agent to accept or deny a
 * guest-ready call request. The request arrives as a GuestReady parcelable under "extra_data", in
 * an intent whose action is UniversalAgentCallPendingActivity.ASK. Accepting reports acceptance
 * through Universal.instance.preferences. Denying reports denial and sets
 * RtccConnectStep.declined, and both answers end the activity. A local broadcast matching
 * FINISH_FILTER closes the dialog when it names the same session, and a 60-second timer closes it
 * with a toast if no answer came. Finishing also cancels the guest-ready notification when the
 * pending data is a GuestReady.
 */
package com.lanmezo.universal.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.ui.UniversalNotification;

import app.call.AppContext;
import app.call.Universal;
import app.call.step.RtccConnectStep;

import io.xoi.visionlive.R;

public class UniversalAgentCallPendingActivity extends AppCompatActivity {
    /**
     * Action a sender uses in a LocalBroadcastManager broadcast, with a GuestReady under
     * "extra_data", to close this dialog from elsewhere.
     */
    public static final IntentFilter FINISH_FILTER = new IntentFilter("UniversalAgentCallPendingActivity.FINISH");

    /**
     * The request read from the launching intent; accept, deny and the finish receiver all act on
     * this object.
     */
    public Parcelable pendingData;

    /**
     * Cleared by any button, dismissal or cancel; the timeout acts only while it is still true, so
     * an answered request never shows the time-out toast.
     */
    public boolean awaitingResponse = true;

    private CountDownTimer timer;

    @Override
    public void finish() {
        super.finish();

        // The dialog and the notification stand for the same request, so closing one removes the
        // other.
        if (pendingData instanceof GuestReady) {
            UniversalNotification.GUEST_READY.cancel(this, this.pendingData);
        }

    }

    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives after closing has begun is ignored, so finish() and the
            // notification cancel are not repeated.
            if (isFinishing()) return;

            final Parcelable data = intent.getParcelableExtra("extra_data");

            // Only a broadcast for the same session closes this dialog; a GuestReady for another
            // session, or data of another type, leaves it open.
            if(pendingData instanceof GuestReady && data instanceof GuestReady) {
                if (((GuestReady) pendingData).isSameSession((GuestReady) data))
                    finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the checks below, so the early-return paths are registered too;
        // onDestroy unregisters it on every path.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, FINISH_FILTER);

        final Intent intent = getIntent();

        pendingData = intent.getParcelableExtra("extra_data");
        // Without a GuestReady there is nothing to ask about, so the activity closes at once and
        // no dialog is built.
        if (!(pendingData instanceof GuestReady)) {
            finish();
            return;
        }

        final String action = intent.getAction();
        // A null action is compared as an empty string, so it fails the check instead of throwing.
        if (!(action == null ? "" : action).equals("UniversalAgentCallPendingActivity.ASK")) {
            finish();
            return;
        }

        // From API 27 these activity methods replace the window type and flags used on older
        // releases to show above the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED            // Show over lockscreen
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON            // Turn screen on
                            | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON // Allow locking while the screen is on
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);          // Keep screen on
            // The keyguard is dismissed by flag only below API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); // Dismiss lockscreen
        }

        if (pendingData instanceof GuestReady) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final Drawable icon = AppContext.getIcon(this);
            builder.setIcon(icon);

            builder
                    .setTitle(R.string.universal_agent_notification_guest_ready_title)
                    .setMessage(R.string.universal_agent_notification_guest_ready_text)
                    .setPositiveButton(R.string.universal_agent_notification_guest_ready_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(pendingData instanceof GuestReady)
                                Universal.instance.preferences.onGuestReadyAccepted((GuestReady) pendingData);
                            // finish() runs before awaitingResponse is cleared; the button click
                            // then dismisses the dialog, and onDismiss sees isFinishing() and does
                            // not call finish() a second time.
                            finish();

                            awaitingResponse = false;

                        }
                    })
                    .setNegativeButton(R.string.universal_agent_notification_guest_ready_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rejectAndFinish(UniversalAgentCallPendingActivity.this);
                            awaitingResponse = false;
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs on any dismissal, including the one after a button click, and
                            // closes the activity only if nothing has already done so.
                            awaitingResponse = false;

                            if (!isFinishing())
                                finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            awaitingResponse = false;
                            rejectAndFinish(UniversalAgentCallPendingActivity.this);
                        }
                    })
                    .setCancelable(false)
                    .show();

            // Fires once after 60000 ms, and the 10000 ms ticks do nothing. Example: with no
            // answer for a minute, awaitingResponse is still true, so the toast shows and finish()
            // runs; no denial is reported on this path.
            timer = new CountDownTimer(60000, 10000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (awaitingResponse) {
                        String text = "Call request time out. Please try again later.";
                        Toast toast = Toast.makeText(UniversalAgentCallPendingActivity.this, text ,Toast.LENGTH_LONG);
                        toast.show();
                        finish();

                    }
                }
            };
            timer.start();

        }

    }

    /**
     * Static, so listeners pass the activity in explicitly. Denial is reported only for GuestReady
     * data, but the activity is finished in every case.
     */
    public static void rejectAndFinish(final UniversalAgentCallPendingActivity activity) {
        final Parcelable data = activity.pendingData;

        if (data instanceof GuestReady) {
            // Sets the shared static flag before the denial is passed to the preferences.
            RtccConnectStep.declined = true;
            Universal.instance.preferences.onGuestReadyDenied((GuestReady) data);
        }

        activity.finish();
    }

    @Override
    public void onDestroy() {
        // The receiver and countdown must not outlive the activity; timer is still null when
        // onCreate returned early.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }
}
