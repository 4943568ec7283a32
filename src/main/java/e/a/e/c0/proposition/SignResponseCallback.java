/*
 * Ends the signature upload, and every outcome first clears pendingDeny through the SignHandler
 * cast from the stored callback. An error status and a success both clear the session and dismiss
 * the dialog, and differ only in what is logged. A network failure keeps the dialog open and
 * refreshes it instead.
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
public final class SignResponseCallback implements Callback<Void> {
    public final PropositionClient.SignCallback callback;

    public SignResponseCallback(PropositionClient.SignCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        if (!response.isSuccessful()) {
            // The warning carries the HTTP status code and message, for example "sign.onResponse()
            // 403 Forbidden".
            PropositionClient.logger.warn(new StringBuilder("sign.onResponse() ").append(response.code())
                    .append(" ").append(response.message()).toString());
            SignHandler handler = (SignHandler) callback;
            handler.clear();
            PropositionDialogFragment.clearSession(handler.fragment);
            handler.fragment.dismissAllowingStateLoss();
        } else {
            Logger2 logger = PropositionClient.logger;
            if (logger.debugEnabled) {
                Log.d(logger.tag, "sign.onResponse()");
            }
            SignHandler handler = (SignHandler) callback;
            handler.clear();
            PropositionDialogFragment.clearSession(handler.fragment);
            handler.fragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable error) {
        Logger2 logger = PropositionClient.logger;
        if (logger.errorEnabled) {
            Log.e(logger.tag, "sign.onFailure()", error);
        }
        // The cast assumes the SignHandler from SignClickListener; another SignCallback would
        // throw ClassCastException.
        SignHandler handler = (SignHandler) callback;
        handler.clear();
        handler.fragment.refreshState();
    }
}
