package com.lanmezo.universal.internal.messaging;

import android.view.View;

import app.call.AppContext;

/**
 * A {@link Runnable} that uses {@link AppContext}
 * to request the soft keyboard be shown
 */
public class ShowKeyboardRunnable implements Runnable {

    public final View view;

    public ShowKeyboardRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        // The view is stored so the request can run later, after being posted.
        AppContext.showKeyboard(view);
    }
}
