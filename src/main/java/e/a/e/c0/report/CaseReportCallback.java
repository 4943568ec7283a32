/*
 * Handles the reply to a case report request. On success it copies fields of the returned report
 * into the session state and, when the listener's step is still ACTIVE, stores the report id and
 * asks that step to fetch the reference. An error status and a network failure both end in the
 * listener's onFailed, and a failure is also passed to ErrorReporter. The listener must be a
 * FetchReferenceErrorListener, because each branch that uses it casts to that type.
 */
package e.a.e.c0.report;

import android.util.Log;

import app.call.ErrorReporter;
import app.call.step.FetchReferenceErrorListener;
import app.session.state.UsecaseBuilder;
import com.lanmezo.universal.internal.report.CaseReport;
import com.lanmezo.universal.scenario.Step;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This will be executed as soon the a call report is
 * success or sent.
 *
 */
public final class CaseReportCallback implements Callback<CaseReport> {
    public final UsecaseBuilder state;
    public final ReferenceFetchListener callback;

    public CaseReportCallback(UsecaseBuilder state, ReferenceFetchListener callback) {
        this.state = state;
        this.callback = callback;
    }

    /**
     * Intercept the response from the server
     * and copy the case report data to the session state.
     */
    @Override
    public void onResponse(Call<CaseReport> call, Response<CaseReport> response) {
        if (response.isSuccessful()) {
            CaseReport caseReport = response.body();
            // A successful reply with no body does nothing: neither the state nor the listener is
            // touched.
            if (caseReport != null) {
                state.state.queueId = caseReport.data.displayNameMode;
                state.state.campaign = caseReport.data.displayName;
                final Boolean showConsent = caseReport.data.showConsent;
                // muted is true only when showConsent is explicitly false; both null and true give
                // false.
                state.state.muted = showConsent != null && !showConsent;
                final String reference = caseReport.data.reference;
                // A missing reference leaves whatever codeValue the state already holds.
                if (reference != null) {
                    state.state.codeValue = reference;
                }
                FetchReferenceErrorListener listener = (FetchReferenceErrorListener) callback;
                String id = caseReport.data.id;
                // Only an active step takes the created case id
                if (listener.step.state == Step.State.ACTIVE) {
                    // The id is stored as guestName on the listener's session before
                    // fetchReference, so the step runs with it already set.
                    Log.d("FetchReferenceStep", "onCaseReportSuccess() called with: id = [" + id + "]");
                    UsecaseBuilder session = listener.session;
                    session.state.guestName = id;
                    listener.step.fetchReference(session);
                }
            }
        } else {
            ((FetchReferenceErrorListener) callback).onFailed();
        }
    }

    /**
     * Intercept the failure request
     */
    @Override
    public void onFailure(Call<CaseReport> call, Throwable error) {
        ErrorReporter.report(error);
        ((FetchReferenceErrorListener) callback).onFailed();
    }
}
