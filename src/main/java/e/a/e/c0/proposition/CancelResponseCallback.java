package e.a.e.c0.proposition;

import android.util.Log;

import app.util.Logger2;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;

import q.a0;
import q.f_2;

/**
 * Based on the response from the server, send the proper call back
 * to the dialog fragment.
 *
 */
public final class CancelResponseCallback implements f_2<Void> {
    public final PropositionClient.CancelCallback callback;

    public CancelResponseCallback(PropositionClient.CancelCallback callback) {
        this.callback = callback;
    }

    /**
     * Both a rejected and a successful response end the session and close the dialog; only success
     * marks the proposition denied.
     */
    @Override
    public void a(q.d<Void> call, a0<Void> response) {
        if (!response.a()) {
            PropositionClient.logger.warn(new StringBuilder("cancel.onResponse() ").append(response.a.q)
                    .append(" ").append(response.a.p).toString());
            // The cast assumes the callback is always a CancelHandler, which CancelClickListener
            // guarantees.
            CancelHandler handler = (CancelHandler) callback;
            handler.clear();
            PropositionDialogFragment.clearSession(handler.fragment);
            handler.fragment.dismissAllowingStateLoss();
        } else {
            Logger2 logger = PropositionClient.logger;
            if (logger.debugEnabled) {
                Log.d(logger.tag, "cancel.onResponse()");
            }
            CancelHandler handler = (CancelHandler) callback;
            handler.clear();
            PropositionDialogFragment fragment = handler.fragment;
            // Set before clearSession so the denied flag is recorded before the session ends.
            fragment.proposition.isDenied = true;
            PropositionDialogFragment.clearSession(fragment);
            handler.fragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void b(q.d<Void> call, Throwable error) {
        Logger2 logger = PropositionClient.logger;
        if (logger.errorEnabled) {
            Log.e(logger.tag, "cancel.onFailure()", error);
        }
        CancelHandler handler = (CancelHandler) callback;
        handler.clear();
        handler.fragment.refreshState();
    }
}
