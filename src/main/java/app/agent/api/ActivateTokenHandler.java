/*
 * Reports whether a temporary-token request succeeded to the listener as a boolean and, on
 * success, posts the returned token on the Rtcc event bus. An HTTP error, a reply with no data or
 * a transport failure all report false.
 */
package app.agent.api;

import com.lanmezo.universal.agent.TemporaryToken;

import e.a.e.network.ApiResponse;

import io.xoi.visionlive.ActivateActivity;

import net.midanex.sdk.Rtcc;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivateTokenHandler implements Callback<ApiResponse<TemporaryToken>> {

    /**
     * Every callback path casts this to ActivateActivity.ActivateResultHandler, so it must
     * implement that type or a ClassCastException is thrown.
     */
    public final Handlers listener;
    public final TemporaryToken token;

    public ActivateTokenHandler(AgentManager controller, Handlers listener, TemporaryToken token) {
        this.listener = listener;
        this.token = token;
    }

    @Override
    public void onResponse(Call<ApiResponse<TemporaryToken>> call, Response<ApiResponse<TemporaryToken>> response) {
        AgentManager.logResponse(call, response);
        if (!response.isSuccessful()) {
            ((ActivateActivity.ActivateResultHandler) listener).onResult(false);
            return;
        }
        // A successful status with no unwrapped data still counts as a failure.
        TemporaryToken received = ApiResponse.getData(response.body());
        if (received == null) {
            ((ActivateActivity.ActivateResultHandler) listener).onResult(false);
            return;
        }
        ((ActivateActivity.ActivateResultHandler) listener).onResult(true);
        // The listener hears true before the post, and the object posted is the server's copy, not
        // the token field.
        Rtcc.instance().bus().post(received);
    }

    @Override
    public void onFailure(Call<ApiResponse<TemporaryToken>> call, Throwable t) {
        AgentManager.logFailure(call, t);
        ((ActivateActivity.ActivateResultHandler) listener).onResult(false);
    }
}
