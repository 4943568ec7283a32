/*
 * Runs one device quality test at a time and shows its result. The run button builds a
 * QualityReportTask from the typed API key and the default environment and runs it off the main
 * thread. The task reports back through the AuditService methods this screen implements.
 * canComplete lets only the current task's checks through, completeStep shows the stored report's
 * label, and advance restores the button and prints the grade of each check family. The task field
 * is what ties each callback to the run that started it.
 */
package com.lanmezo.extras.qos;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.call.Universal;
import app.quality.rules.CompositeRule;
import app.quality.rules.QualityCheck;
import app.quality.rules.QualityReportTask;

import io.xoi.visionlive.R;

/**
 * Runs the quality test of the device, shows the grade of each family and the URL of the report
 * the backend stored.
 */
public class QualityOfServiceActivity extends AppCompatActivity implements QualityReportTask.AuditService {

    public EditText apiKeyEdit;
    public Button runButton;
    public View progressView;
    public TextView hardwareView;
    public TextView cameraView;
    public TextView networkView;
    public TextView callView;
    public TextView statusView;
    public TextView urlView;

    public QualityReportTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_extras_qos_activity);
        apiKeyEdit = findViewById(R.id.universal_extras_qos_api_key);
        runButton = findViewById(R.id.universal_extras_qos_run);
        progressView = findViewById(R.id.universal_extras_qos_progress);
        hardwareView = findViewById(R.id.universal_extras_qos_hardware);
        cameraView = findViewById(R.id.universal_extras_qos_camera);
        networkView = findViewById(R.id.universal_extras_qos_network);
        callView = findViewById(R.id.universal_extras_qos_call);
        statusView = findViewById(R.id.universal_extras_qos_status);
        urlView = findViewById(R.id.universal_extras_qos_url);

        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });
        // The spinner starts hidden and is shown only while a test runs.
        progressView.setVisibility(View.GONE);
    }

    public final void startTest() {
        // The button stays disabled until advance, so a second test cannot start while one is
        // running.
        runButton.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
        // The previous report URL is cleared so an old link is not shown next to the new run's
        // grades.
        urlView.setText(null);
        // Each run makes a new task and replaces the field, so the checks of an earlier run no
        // longer match in canComplete.
        task = new QualityReportTask(this, apiKeyEdit.getText().toString(),
                Universal.instance.settings.defaultEnvironment().get(), this);
        // AsyncTask.execute runs the task on AsyncTask's serial executor, so runs queue one after
        // another off the main thread.
        AsyncTask.execute(task);
    }

    /**
     * Only the report of the test this screen started, while the screen is still open.
     */
    @Override
    public boolean canComplete(CompositeRule checks) {
        // The comparison is by identity of the CompositeRule objects, not their contents, so a
        // result for a replaced task, or one that arrives after finish, is refused.
        return !isFinishing() && task != null && task.checks == checks;
    }

    @Override
    public void completeStep(CompositeRule checks) {
        urlView.setText(checks.label);
    }

    /**
     * The test is over, with or without a report: shows the grades and allows another run.
     */
    @Override
    public void advance() {
        if (isFinishing()) {
            return;
        }
        progressView.setVisibility(View.GONE);
        runButton.setEnabled(true);
        showStatus(hardwareView, R.string.universal_extras_qos_hardware, task.hardware);
        showStatus(cameraView, R.string.universal_extras_qos_camera, task.camera);
        showStatus(networkView, R.string.universal_extras_qos_network, task.network);
        showStatus(callView, R.string.universal_extras_qos_call, task.call);
        showStatus(statusView, R.string.universal_extras_qos_status, task.checks);
    }

    public final void showStatus(TextView view, int labelRes, QualityCheck check) {
        // The label resource takes the status enum's constant name as its format argument.
        view.setText(getString(labelRes, check.status().name()));
    }
}
