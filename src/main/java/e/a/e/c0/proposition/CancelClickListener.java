/*
 * On tap, sends a PATCH that sets the proposition's state to canceled, against the session's
 * environment and authenticated with the session ticket. The pending call is kept in the
 * fragment's pendingAccept field, which CancelHandler sets back to null once
 * CancelResponseCallback gets a response or a failure.
 */
package e.a.e.c0.proposition;

import android.util.Log;
import android.view.View;

import e.a.e.network.AuthToken;
import app.session.state.UsecaseBuilder;
import app.util.Logger2;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * Sends the request to cancel a proposition.
 */
public class CancelClickListener implements View.OnClickListener {

    public final PropositionDialogFragment fragment;

    public CancelClickListener(PropositionDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        UsecaseBuilder session = fragment.session;
        String id = fragment.proposition.id;
        CancelHandler handler = new CancelHandler(fragment);
        Logger2 logger = PropositionClient.logger;
        if (logger.debugEnabled) {
            Log.d(logger.tag, "cancel()");
        }
        PropositionService service = PropositionClient.createService(session.getEnvironment());
        String token = session.state.ticket;
        // Same endpoint as accept; only the state literal in the fixed JSON body differs.
        Call<Void> call = service.updateCaseState(new AuthToken(token), id,
                RequestBody.create(MediaType.get("application/json"), "{\"proposition\":{\"state\":\"canceled\"}}"));
        call.enqueue(new CancelResponseCallback(handler));
        // Recorded before refreshState, so the refresh runs with the request already pending.
        fragment.pendingAccept = call;
        fragment.refreshState();
    }
}
