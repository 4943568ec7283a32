/*
 * Animator listener that takes the player bar out of the layout when the animation it listens to
 * finishes.
 */
package app.main.sdk.media.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.lanmezo.universal.internal.view.VideoPlayerBar;

/**
 * Hides the player bar once its fade-out ends.
 */
public class HideBarListener extends AnimatorListenerAdapter {

    public final VideoPlayerBar bar;

    public HideBarListener(VideoPlayerBar bar) {
        this.bar = bar;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // GONE rather than INVISIBLE, so the bar no longer takes space. onAnimationEnd also
        // follows a cancel, so a cancelled fade hides the bar too.
        bar.setVisibility(View.GONE);
    }
}
