/*
 * Shows the input row for whichever activation channel the user picked and moves the keyboard
 * focus into it. The radio group's checked id decides which of the activity's email and SMS
 * layouts is visible and which input gets focus.
 */
package app.listeners;

import android.view.View;
import android.widget.RadioGroup;

import app.call.AppContext;

import io.xoi.visionlive.ActivateActivity;
import io.xoi.visionlive.R;

public class ActivateRadioListener implements RadioGroup.OnCheckedChangeListener {

    public final ActivateActivity activity;

    public ActivateRadioListener(ActivateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // INVISIBLE keeps the hidden row's space, so the layout does not shift when the choice
        // changes. Any id other than the two radios hides both rows.
        activity.emailLayout.setVisibility(checkedId == R.id.activate_email_radio ? View.VISIBLE : View.INVISIBLE);
        activity.smsLayout.setVisibility(checkedId == R.id.activate_sms_radio ? View.VISIBLE : View.INVISIBLE);

        // Focus and keyboard follow the visible row. An unknown id leaves focus where it is.
        if (checkedId == R.id.activate_email_radio) {
                activity.emailInput.requestFocus();
                AppContext.showKeyboard(activity.emailInput);
        } else if (checkedId == R.id.activate_sms_radio) {
                activity.phoneInput.requestFocus();
                AppContext.showKeyboard(activity.phoneInput);
        }
    }
}
