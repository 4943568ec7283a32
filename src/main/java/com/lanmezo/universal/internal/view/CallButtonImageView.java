/*
 * Image button for the call bar that shows a disabled state by collapsing out of the row instead
 * of greying out. setEnabled moves weight, alpha and vertical offset together: the first call sets
 * them directly, and later changes run an AnimatorSet that drives the "weight" property through
 * getWeight and setWeight. An optional ColorStateList tints the image for the current drawable
 * state, and the button's CallButton type picks its image.
 */
package com.lanmezo.universal.internal.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

import io.xoi.visionlive.R;

public class CallButtonImageView extends AppCompatImageView {
    public final static OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    public final static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * Never started; it only marks that the first state has been applied, so isStarted stays false
     * for it.
     */
    public final static AnimatorSet placeholderAnimator = new AnimatorSet();

    public ColorStateList colorStateList;
    public AnimatorSet runningAnimator;
    /**
     * Read by the bar to route clicks and updates; set through setType.
     */
    public CallButton type;

    public CallButtonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A disabled button moves two bar heights down, or up when its gravity is TOP; a 56 px bar
     * gives 112 or -112, and an enabled button goes back to 0.
     */
    public final float computeTranslationY(boolean enabled) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        boolean onTopEdge = layoutParams instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) layoutParams).gravity == Gravity.TOP;
        float barHeight = getResources().getDimension(R.dimen.universal_call_button_bar_height);
        return !enabled ? 2 * (onTopEdge ? -barHeight : barHeight) : 0;
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        // Re-applies the tint colour for the new state, such as pressed or disabled, falling back
        // to 0 when no colour matches.
        if (colorStateList != null && colorStateList.isStateful()) {
            setColorFilter(colorStateList.getColorForState(getDrawableState(), 0));
        }
    }

    public CallButton getType() {
        return type;
    }

    @Keep
    public float getWeight() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Without LinearLayout params there is no weight, so the enabled state stands in as 1 or
        // 0.
        return layoutParams instanceof LinearLayout.LayoutParams ? ((LinearLayout.LayoutParams) layoutParams).weight : (isEnabled() ? 1 : 0);
    }

    /**
     * Stores the list so drawableStateChanged can follow later state changes; null removes the
     * tint.
     */
    public void setColorFilter(ColorStateList tintList) {
        this.colorStateList = tintList;

        if (tintList == null) {
            super.setColorFilter(null);
        } else {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Compared before super.setEnabled changes the value, so calls that repeat the current
        // state start no animation.
        boolean stateChanged = enabled != isEnabled();
        super.setEnabled(enabled);
        super.setFocusable(enabled);

        if (stateChanged) {
            // A new change cancels an unfinished one so two animators never drive the same
            // properties.
            if (runningAnimator != null && runningAnimator.isStarted()) {
                runningAnimator.cancel();
            }

            if (runningAnimator != null) {
                // Weight 0 lets the remaining buttons take the freed space; the overshoot curve
                // pops a button back in and the accelerating curve pulls it out.
                AnimatorSet animator = new AnimatorSet();
                animator.playTogether(
                        ObjectAnimator.ofFloat(this, "weight", enabled ? 1 : 0),
                        ObjectAnimator.ofFloat(this, "alpha", enabled ? 1 : 0),
                        ObjectAnimator.ofFloat(this, "translationY", computeTranslationY(enabled))
                );
                if (enabled) {
                    animator.setInterpolator(overshootInterpolator);
                } else {
                    animator.setInterpolator(accelerateInterpolator);
                }
                animator.start();
                runningAnimator = animator;
            } else {
                // With no previous state the final values are set directly.
                setWeight(enabled ? 1 : 0);
                setAlpha(enabled ? 1 : 0);
                setTranslationY(computeTranslationY(enabled));
            }
        }

        // The first state is applied without animation; later changes animate.
        if (runningAnimator == null) {
            runningAnimator = placeholderAnimator;
        }
    }

    public void setType(CallButton type) {
        this.type = type;
        setImageResource(type.drawable);
    }

    @Keep
    public void setWeight(float weight) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) layoutParams;
            // Relayout is requested only when the weight actually changes, since the parent
            // divides space by weight.
            if (linearLayoutParams.weight != weight) {
                linearLayoutParams.weight = weight;

                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestLayout();
                }
            }
        }
    }
}
