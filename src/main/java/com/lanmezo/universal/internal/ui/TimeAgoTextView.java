/*
 * Shows how long ago a timestamp was, such as an abbreviated relative span, or a default text when
 * the timestamp is not positive. While attached to a window it keeps the text fresh with a
 * CountDownTimer whose tick rate follows the age: every second under a minute, every minute under
 * an hour, and not at all beyond that. onFinish restarts the countdown so the rate is chosen again
 * as the age grows.
 */
package com.lanmezo.universal.internal.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.concurrent.TimeUnit;

public class TimeAgoTextView extends AppCompatTextView {
    public static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
    public static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);
    public static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
    public String defaultText;
    public CountDownTimer countDownTimer;
    public boolean attachedToWindow = false;

    public long timestamp;

    public TimeAgoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void updateText() {
        // Zero or negative means no timestamp, so defaultText is shown; it may still be null if
        // setDefaultText was never called.
        if (timestamp > 0) {
            long now = System.currentTimeMillis();
            String ago = String.valueOf(DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            setText(ago);
        } else {
            setText(defaultText);
        }
    }

    /**
     * Runs only when attached, with a valid timestamp and no timer already running. Math.abs
     * measures a future timestamp by its distance from now. Example: 30 s old gives ticks every 1
     * s for 60 s; at the finish it is about 90 s old, so ticks switch to every minute for an hour;
     * after that it is over an hour old and no timer starts.
     */
    public void startCountDown() {
        if (attachedToWindow && timestamp > 0 && countDownTimer == null) {
            long now = System.currentTimeMillis();
            long start = Math.abs(now - timestamp);
            final long frequency;
            long total;
            if (start < ONE_MINUTE_MILLIS) {
                Log.d("TimeAgo", "startCountDown() called with seconds");
                frequency = ONE_SECOND_MILLIS;
                total = ONE_MINUTE_MILLIS;
            } else if (start < ONE_HOUR_MILLIS) {
                Log.d("TimeAgo", "startCountDown() called with minutes");
                frequency = ONE_MINUTE_MILLIS;
                total = ONE_HOUR_MILLIS;
            } else {
                return;
            }
            countDownTimer =new CountDownTimer(total, frequency) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d("TimeAgo", "onTick() called with: millisUntilFinished = [" + millisUntilFinished + "]");
                    updateText();
                }

                @Override
                public void onFinish() {
                    // Clearing the field first is required, or the startCountDown call below would
                    // see a running timer and do nothing.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    startCountDown();
                }
            };
            countDownTimer.start();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        startCountDown();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        // Cancelling on detach stops ticks from updating a view that is no longer shown;
        // onAttachedToWindow starts them again.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Only stored; the text changes on the next updateText call, such as from setTimestamp.
     */
    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }


    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        updateText();
        // The old timer is cancelled so the new timestamp's age picks a fresh tick rate.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        startCountDown();
    }
}
