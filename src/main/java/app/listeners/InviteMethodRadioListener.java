/*
 * Makes any layout change in the invite screen animate when the invite method changes.
 */
package app.listeners;

import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.transition.TransitionManager;

import io.xoi.visionlive.InviteActivity;

public class InviteMethodRadioListener implements RadioGroup.OnCheckedChangeListener {

    public final InviteActivity activity;

    public InviteMethodRadioListener(InviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        final ViewGroup sceneRoot = (ViewGroup) activity.findViewById(android.R.id.content);
        // No views are changed here. The delayed transition animates whatever layout changes are
        // made to this view tree before the next frame.
        TransitionManager.beginDelayedTransition(sceneRoot, null);
    }
}
