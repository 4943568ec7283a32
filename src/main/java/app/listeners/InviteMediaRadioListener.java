/*
 * Updates the invite form when the delivery channel changes. It animates which inputs are shown
 * and moves focus to the new input when the user tapped it.
 */
package app.listeners;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.transition.TransitionManager;

import app.call.AppContext;

import io.xoi.visionlive.InviteActivity;
import io.xoi.visionlive.R;

public class InviteMediaRadioListener implements RadioGroup.OnCheckedChangeListener {

    public final InviteActivity activity;

    public InviteMediaRadioListener(InviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        final ViewGroup sceneRoot = (ViewGroup) activity.findViewById(android.R.id.content);
        // Started before the visibility changes, so the transition captures and animates them. A
        // null transition uses the default.
        TransitionManager.beginDelayedTransition(sceneRoot, null);

        // toggle sms:
        activity.smsLayout.setVisibility(checkedId == R.id.agentStartMediaSmsRadioButton ? View.VISIBLE : View.GONE);

        // toggle email:
        activity.emailLayout.setVisibility(checkedId == R.id.agentStartMediaEmailRadioButton ? View.VISIBLE : View.GONE);

        // toggle destination:
        activity.destinationHint.setVisibility(checkedId == R.id.agentStartMediaSmsRadioButton || checkedId == R.id.agentStartMediaEmailRadioButton ? View.VISIBLE : View.GONE);

        // focus input editor:
        if (checkedId == R.id.agentStartMediaEmailRadioButton) {
                // Focus and keyboard only follow while the button is pressed. A check change made
                // while it isn't pressed, for example from code, does not open the keyboard.
                if (activity.emailButton.isPressed()) {
                    activity.emailInput.requestFocus();
                    AppContext.showKeyboard(activity.emailInput);
                }
        } else if (checkedId == R.id.agentStartMediaSmsRadioButton) {
                if (activity.smsButton.isPressed()) {
                    activity.smsInput.requestFocus();
                    AppContext.showKeyboard(activity.smsInput);
                }
        }

        // refresh view
        activity.refreshViewState(false);
    }
}
