package app.call.sharing;

import android.content.DialogInterface;

import com.lanmezo.universal.internal.ui.SurveyActivity;

public class FinishSurveyListener implements DialogInterface.OnClickListener {
    public final SurveyActivity activity; // final

    public FinishSurveyListener(SurveyActivity activity) {
        this.activity = activity;
    }

    /**
     * Any button ends the survey screen.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

}
