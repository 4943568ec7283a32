/*
 * Shows a non-cancelable dialog while the call's network link is lost and counts down to an
 * automatic hang-up whose length comes from the current use case state. The countdown start is
 * static, so it survives the fragment being stopped or recreated; onStart resumes the countdown,
 * onStop pauses it, and the bus subscription follows the same lifecycle. Status events that end
 * the outage close the dialog and reset the countdown.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.call.Universal;
import app.call.sharing.BaseDialogFragment;
import app.session.state.UsecaseBuilder;

import io.xoi.visionlive.R;

import java.util.concurrent.TimeUnit;

import app.eventbus.Subscribe;
import app.util.Logger2;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

@Keep
public class NetworkLostDialog extends BaseDialogFragment {

    private static final String TAG = NetworkLostDialog.class.getSimpleName();
    /**
     * elapsedRealtime when the outage countdown began, shared across instances; -1 means no
     * countdown is running.
     */
    public static long startTime = -1;

    public final Handler handler = new Handler();
    /**
     * Refreshes the remaining seconds and reschedules itself every second until pauseTimeout or
     * cancelTimeout removes it.
     */
    public final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateText(getDialog());
            handler.postDelayed(progressRunnable, 1000);
        }
    };
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hangup();
        }
    };

    public static NetworkLostDialog newInstance() {
        return new NetworkLostDialog();
    }

    private boolean shouldBeDismissed() {
        Rtcc rtcc = Rtcc.instance();
        Call call = rtcc.call().call;
        return call == null || call.status != Call.CallStatus.ACTIVE || rtcc.status() != Rtcc.Status.NETWORK_LOST;
    }

    /**
     * Adds the dialog under its class-name tag unless a fragment with that tag is already present.
     */
    public static void show(FragmentManager manager) {
        if (manager.findFragmentByTag(TAG) != null) {
            // already present
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(newInstance(), TAG);
        transaction.commit();
    }

    /**
     * Converts the use case state's timeout from seconds to milliseconds; without a current use
     * case it is 0, which makes resumeTimeout hang up at once.
     */
    private long timeout() {
        UsecaseBuilder usecaseBuilder = UsecaseBuilder.current();
        return usecaseBuilder != null ? TimeUnit.SECONDS.toMillis(usecaseBuilder.state.getTimeout()) : 0;
    }

    private void updateText(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        // Example: a 30 s timeout with 12 400 ms elapsed gives (30 000 - 12 400) / 1000 = 17
        // seconds shown; negative values display as 0.
        long delta = SystemClock.elapsedRealtime() - startTime;
        long timeoutMillis = timeout();
        int seconds = (int) ((timeoutMillis - delta) / 1000);
        TextView messageView = dialog.findViewById(R.id.universal_network_lost_message);
        messageView.setText(getString(R.string.universal_call_reconnecting, Math.max(0, seconds)));
    }

    public void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(progressRunnable);
        // Resetting startTime makes the next outage start a fresh countdown.
        startTime = -1;
    }

    /**
     * Stops both timers, closes the dialog even after state has been saved, and interrupts the
     * running scenario.
     */
    public void hangup() {
        Logger2 log = Universal.LOG;
        if (log.debugEnabled) {
            Log.d(log.tag, "NetworkLostDialog.hangup()");
        }
        cancelTimeout();
        dismissAllowingStateLoss();
        Universal.instance.scenarioManager.interrupt();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.universal_dialog_network_lost);
        builder.setPositiveButton(R.string.universal_call_reconnecting_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                hangup();
            }
        });
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        // The dialog is shown here so its custom layout is installed before updateText looks up
        // the message view.
        dialog.show();
        updateText(dialog);
        return dialog;
    }

    @Subscribe
    public void onRtccStatus(Rtcc.Status status) {
        // every status except the fourth declared one closes the dialog
        switch (status.ordinal()) {
            case 0:
            case 4:
            case 1:
            case 2:
                // cancelTimeout resets the shared start, so a later outage counts from zero.
                cancelTimeout();
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before the check means a status change that arrives after it still reaches
        // onRtccStatus.
        Rtcc.instance().bus().register(this);
        // Check for dismissal first so an elapsed countdown does not hang up a recovered call.
        if (shouldBeDismissed()) {
            cancelTimeout();
            dismissAllowingStateLoss();
        } else {
            resumeTimeout();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pausing keeps startTime, so time spent stopped still counts against the timeout.
        pauseTimeout();
        Rtcc.instance().bus().unregister(this);
    }

    public void pauseTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Starts the countdown on first use. If the timeout has already passed it hangs up; otherwise
     * it schedules the hang-up for the remaining time and refreshes the text at once. Example:
     * with a 30 s timeout resumed 10 s after the start, the hang-up is posted for 20 s later.
     */
    public void resumeTimeout() {
        if (startTime == -1) {
            startTime = SystemClock.elapsedRealtime();
        }
        long delta = SystemClock.elapsedRealtime() - startTime;
        if (delta >= timeout()) {
            hangup();
        } else {
            handler.postDelayed(timeoutRunnable, timeout() - delta);
            handler.post(progressRunnable);
        }
    }
}
