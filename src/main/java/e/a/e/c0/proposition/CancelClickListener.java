package e.a.e.c0.proposition;

import android.util.Log;
import android.view.View;

import e.a.e.network.AuthToken;
import app.session.state.UsecaseBuilder;
import app.util.Logger2;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;

import o.b0;
import o.j0;

/**
 * Sends the request to cancel a proposition.
 */
public class CancelClickListener implements View.OnClickListener {

    public final PropositionDialogFragment fragment;

    public CancelClickListener(PropositionDialogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Sends the canceled state for this proposition. The call is kept in pendingAccept until
     * CancelHandler.clear runs in the response callback.
     */
    @Override
    public void onClick(View view) {
        UsecaseBuilder session = fragment.session;
        String id = fragment.proposition.id;
        CancelHandler handler = new CancelHandler(fragment);
        Logger2 logger = PropositionClient.logger;
        if (logger.debugEnabled) {
            Log.d(logger.tag, "cancel()");
        }
        PropositionService service = PropositionClient.createService(session.environment());
        String token = session.state.token;
        // The JSON body is fixed; it differs from the accept request only in the state value.
        q.d<Void> call = service.updateCaseState(new AuthToken(token), id,
                j0.c(b0.b("application/json"), "{\"proposition\":{\"state\":\"canceled\"}}"));
        call.P(new CancelResponseCallback(handler));
        fragment.pendingAccept = call;
        fragment.refreshState();
    }
}
