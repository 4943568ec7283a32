/*
 * Passes a failed reference fetch to its FetchReferenceStep: only while that step is ACTIVE is it
 * unbound and failed, and a failure arriving after the step has left that state is dropped without
 * effect.
 */
package app.call.step;

import android.util.Log;

import androidx.annotation.NonNull;

import com.lanmezo.universal.scenario.Step;

import e.a.e.c0.report.ReferenceFetchListener;
import app.session.state.UsecaseBuilder;

public class FetchReferenceErrorListener implements ReferenceFetchListener {

    public final FetchReferenceStep step;

    public final UsecaseBuilder session;

    public FetchReferenceErrorListener(@NonNull FetchReferenceStep step, @NonNull UsecaseBuilder session) {
        this.step = step;
        this.session = session;
    }

    @Override
    public void onFailed() {
        if (this.step.state != Step.State.ACTIVE) {
            return;
        }
        Log.e("FetchReferenceStep", "onCaseReportError: ");
        this.step.unbind();
        this.step.failWith();
    }
}
