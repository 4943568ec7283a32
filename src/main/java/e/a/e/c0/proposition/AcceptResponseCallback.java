/*
 * Receives the result of the accept PATCH and moves the dialog on, always first clearing
 * pendingConfirm through the AcceptHandler cast from the stored callback. An error status clears
 * the session and dismisses the dialog. Success marks the proposition accepted, then either
 * refreshes the dialog when its template requires a signature, or clears the session and
 * dismisses. A network failure only refreshes the dialog.
 */
package e.a.e.c0.proposition;

import android.util.Log;

import app.util.Logger2;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Based on the response from the server, send the proper call back
 * to the dialog fragment.
 *
 */
public final class AcceptResponseCallback implements Callback<Void> {
    public final PropositionClient.AcceptCallback callback;

    public AcceptResponseCallback(PropositionClient.AcceptCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        if (!response.isSuccessful()) {
            PropositionClient.logger.warn(new StringBuilder("accept.onResponse() ").append(response.code())
                    .append(" ").append(response.message()).toString());
            // The cast holds only for the AcceptHandler that AcceptClickListener passes in; any
            // other AcceptCallback would throw ClassCastException.
            AcceptHandler handler = (AcceptHandler) callback;
            handler.clear();
            PropositionDialogFragment.clearSession(handler.fragment);
            // dismissAllowingStateLoss lets the dismissal go through even after the fragment's
            // state has been saved, since the response can arrive at any time.
            handler.fragment.dismissAllowingStateLoss();
        } else {
            Logger2 logger = PropositionClient.logger;
            if (logger.debugEnabled) {
                Log.d(logger.tag, "accept.onResponse()");
            }

            AcceptHandler handler = (AcceptHandler) callback;
            handler.clear();
            PropositionDialogFragment fragment = handler.fragment;
            Proposition proposition = fragment.proposition;
            proposition.isAccepted = true;
            // A signature is still needed, so the dialog stays open and is refreshed with
            // isAccepted now true.
            if (proposition.template.signatureRequired) {
                fragment.refreshState();
            } else {
                PropositionDialogFragment.clearSession(fragment);
                handler.fragment.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable error) {
        Logger2 logger = PropositionClient.logger;
        if (logger.errorEnabled) {
            Log.e(logger.tag, "accept.onFailure()", error);
        }
        AcceptHandler handler = (AcceptHandler) callback;
        handler.clear();
        handler.fragment.refreshState();
    }
}
