package app.call.sharing;

import android.content.DialogInterface;

import com.lanmezo.universal.internal.ui.SurveyActivity;

public class ShowSurveyListener implements DialogInterface.OnClickListener {
    public final SurveyActivity activity; // final

    public ShowSurveyListener(SurveyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button opens the survey.
        activity.redirectToSurvey();
    }

}
