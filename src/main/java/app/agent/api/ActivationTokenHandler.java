/*
 * Checks that the backend returned the same temporary token that was sent. On a match it marks
 * that local token pending, hands it to the listener and posts it on the Rtcc bus. A mismatch,
 * empty data, an HTTP error or a transport failure all report null.
 */
package app.agent.api;

import com.lanmezo.universal.agent.TemporaryToken;

import e.a.e.network.ApiResponse;

import io.xoi.visionlive.ActivationActivity;

import net.midanex.sdk.Rtcc;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivationTokenHandler implements Callback<ApiResponse<TemporaryToken>> {

    public final ActivationListener listener;
    public final TemporaryToken token;

    public ActivationTokenHandler(AgentManager controller, ActivationListener listener, TemporaryToken token) {
        this.listener = listener;
        this.token = token;
    }

    @Override
    public void onResponse(Call<ApiResponse<TemporaryToken>> call, Response<ApiResponse<TemporaryToken>> response) {
        AgentManager.logResponse(call, response);
        if (!response.isSuccessful()) {
            ((ActivationActivity.ActivationResultHandler) listener).onResult(null);
            return;
        }
        TemporaryToken received = ApiResponse.getData(response.body());
        // Ids are compared with equals, so a reply for another token (sent id "a", returned "b")
        // is treated like an empty one.
        if (received == null || !this.token.id.equals(received.id)) {
            ((ActivationActivity.ActivationResultHandler) listener).onResult(null);
            return;
        }
        // The original token object, not the received copy, is flagged and passed on, so anyone
        // holding it sees pending set.
        token.pending = true;
        ((ActivationActivity.ActivationResultHandler) listener).onResult(token);
        Rtcc.instance().bus().post(token);
    }

    @Override
    public void onFailure(Call<ApiResponse<TemporaryToken>> call, Throwable t) {
        AgentManager.logFailure(call, t);
        ((ActivationActivity.ActivationResultHandler) listener).onResult(null);
    }
}
