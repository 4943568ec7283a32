/*
 * When the accept button is tapped, sends a PATCH that sets the proposition's state to accepted,
 * against the session's environment and authenticated with the session ticket. The in-flight call
 * is kept on the fragment as pendingConfirm, and AcceptResponseCallback later sets that field back
 * to null through AcceptHandler before it refreshes or dismisses the dialog.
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
 * This will send request to accept a proposition and start callback
 * it will be executed as soon as the request is sent.
 *
 */
public class AcceptClickListener implements View.OnClickListener {

    public final PropositionDialogFragment fragment;

    public AcceptClickListener(PropositionDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        UsecaseBuilder session = fragment.session;
        String id = fragment.proposition.id;
        // A new handler is made on each click to carry the fragment to the response callback,
        // which casts it back to AcceptHandler.
        AcceptHandler handler = new AcceptHandler(fragment);
        Logger2 logger = PropositionClient.logger;
        if (logger.debugEnabled) {
            Log.d(logger.tag, "accept()");
        }
        PropositionService service = PropositionClient.createService(session.getEnvironment());
        String token = session.state.ticket;
        // The JSON body is a fixed literal, so only the state changes; the proposition id goes
        // into the URL path.
        Call<Void> call = service.updateCaseState(new AuthToken(token), id,
                RequestBody.create(MediaType.get("application/json"), "{\"proposition\":{\"state\":\"accepted\"}}"));
        call.enqueue(new AcceptResponseCallback(handler));
        // The call is recorded before refreshState, so the refresh runs with the request already
        // pending; enqueue returns at once and the result arrives later.
        fragment.pendingConfirm = call;
        fragment.refreshState();
    }
}
