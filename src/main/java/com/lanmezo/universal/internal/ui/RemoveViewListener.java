/*
 * Animator listener that removes a view's window once the view's animation ends; its other
 * callbacks do nothing.
 */
package com.lanmezo.universal.internal.ui;

import android.animation.Animator;
import android.view.View;
import android.view.WindowManager;

import com.lanmezo.universal.internal.view.ViewUtils;

public class RemoveViewListener implements Animator.AnimatorListener {

    public final View view;
    public final WindowManager manager;

    public RemoveViewListener(View view, WindowManager manager) {
        this.view = view;
        this.manager = manager;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    /**
     * Hides the view first so it stays invisible, then posts the removal to the view's queue so
     * that it runs after the current animation callback returns rather than inside it.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
        view.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.removeViewSilently(manager, view, false);
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }
}
