package io.xoi.visionlive;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Usecase;

import app.agent.api.AgentManager;
import app.agent.api.SessionHost;
import app.call.Universal;
import app.eventbus.Subscribe;

import java.util.List;

/**
 * Shows the agent's current invitation code, kept up to date with the codes posted on the bus.
 */
public class SessionActivity extends AppCompatActivity implements SessionHost {

    /**
     * Mode the session screen opens in; read by the code creation callback before starting it.
     */
    public static int MODE;

    public TextView codeView;
    public TextView usecaseView;
    public TextView referenceView;
    public View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);

        codeView = findViewById(R.id.session_code);
        usecaseView = findViewById(R.id.session_usecase);
        referenceView = findViewById(R.id.session_reference);
        progressView = findViewById(R.id.session_progress);

        bindCode(Universal.instance.preferences.getCode());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Universal.register(this);
    }

    @Override
    protected void onStop() {
        Universal.unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onCode(Code code) {
        bindCode(code);
    }

    public void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A missing or deleted code shows that there is no session.
     */
    public void bindCode(Code code) {
        if (code == null || code.deleted) {
            codeView.setText(R.string.session_no_code);
            usecaseView.setText(null);
            referenceView.setText(null);
            return;
        }
        codeView.setText(code.value);
        referenceView.setText(code.reference);
        usecaseView.setText(null);
        final AgentManager manager = Universal.instance.preferences;
        final List<Usecase> usecases = manager.getUsecases();
        if (usecases != null) {
            for (Usecase usecase : usecases) {
                if (usecase.id != null && usecase.id.equals(code.usecaseId)) {
                    usecaseView.setText(InviteActivity.usecaseName(usecase));
                }
            }
        }
    }
}
