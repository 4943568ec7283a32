/*
 * Delayed error display: InviteCreateCodeClickListener posts this to the main handler to show the
 * error once enough time has passed.
 */
package app.listeners;

import io.xoi.visionlive.InviteActivity;

public class RetryCodeRunnable implements Runnable {

    public final InviteActivity.InviteErrorListener callback;

    public RetryCodeRunnable(InviteActivity.InviteErrorListener callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Runs on the main handler's thread, where UI updates are allowed.
        callback.showError();
    }
}
