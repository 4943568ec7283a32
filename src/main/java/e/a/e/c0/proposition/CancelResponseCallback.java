/*
 * Handles the result of the cancel PATCH, first clearing pendingAccept through the CancelHandler
 * cast from the stored callback. An error status and a success both clear the session and dismiss
 * the dialog, and success also marks the proposition denied. Only a network failure leaves the
 * dialog open and refreshes it, and no template check is made here.
 */
package e.a.e.c0.proposition;

import android.util.Log;

import app.util.Logger2;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Based on the response from the server, send the proper call back
 * to the dialog fragment.
 *
 */
public final class CancelResponseCallback implements Callback<Void> {
    public final PropositionClient.CancelCallback callback;

    public CancelResponseCallback(PropositionClient.CancelCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        if (!response.isSuccessful()) {
            PropositionClient.logger.warn(new StringBuilder("cancel.onResponse() ").append(response.code())
                    .append(" ").append(response.message()).toString());
            // The cast assumes the CancelHandler from CancelClickListener; another CancelCallback
            // would throw ClassCastException.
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
            // isDenied is set before clearSession and the dismissal, so the flag is already on the
            // proposition when the dialog closes.
            fragment.proposition.isDenied = true;
            PropositionDialogFragment.clearSession(fragment);
            handler.fragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable error) {
        Logger2 logger = PropositionClient.logger;
        if (logger.errorEnabled) {
            Log.e(logger.tag, "cancel.onFailure()", error);
        }
        CancelHandler handler = (CancelHandler) callback;
        handler.clear();
        handler.fragment.refreshState();
    }
}
