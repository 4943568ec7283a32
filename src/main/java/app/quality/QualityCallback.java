/*
 * Handles the reply to a service-quality upload for a report task. Failures and non-success
 * statuses end the listener through onDone. A successful reply stores the returned URL as the
 * task's check label and, if the audit service accepts the checks, completes that step and
 * advances.
 */
package app.quality;

import app.call.Universal;
import app.quality.rules.QualityReportTask;

import com.lanmezo.universal.quality.QualityOfService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class QualityCallback implements Callback<QualityOfService.ServiceQualityResponse> {

    public final QualityListener listener;

    public QualityCallback(QualityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<QualityOfService.ServiceQualityResponse> call, Response<QualityOfService.ServiceQualityResponse> response) {
        if (!response.isSuccessful()) {
            ((QualityReportTask.ReportListener) this.listener).onDone();
        } else {
            String responseUrl = null;
            QualityOfService.ServiceQualityResponse body = response.body();
            if (body != null) {
                responseUrl = body.data.url;
            }
            // The label is assigned even when the body is null, which leaves it null; a listener
            // that is not a ReportListener makes this cast throw.
            QualityReportTask.ReportListener listener = ((QualityReportTask.ReportListener) this.listener);
            listener.task.checks.label = responseUrl;
            // When canComplete refuses, nothing more happens, because this path never calls
            // onDone.
            if (listener.task.auditService.canComplete(listener.task.checks)) {
                listener.task.auditService.completeStep(listener.task.checks);
                listener.task.auditService.advance();
            }
            return;
        }
    }

    @Override
    public void onFailure(Call<QualityOfService.ServiceQualityResponse> call, Throwable t) {
        // Transport errors are logged, unlike non-success statuses, and then end the task the same
        // way.
        Universal.LOG.error(t);
        ((QualityReportTask.ReportListener) this.listener).onDone();
    }
}
