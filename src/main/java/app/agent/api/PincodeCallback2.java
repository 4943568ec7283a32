/*
 * Handles the reply to a pincode request for a given Code and updates the host screen whatever the
 * outcome. An unauthorized reply, an error status, an empty body or a transport failure all just
 * stop the progress indicator and re-bind the unchanged code. On success the code is marked as
 * resent. If it is still the manager's current code, it is also saved to codeStore and posted on
 * the Rtcc event bus. Every path casts host to SessionActivity, so the host must be one.
 */
package app.agent.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Pincode;

import io.xoi.visionlive.SessionActivity;

import net.midanex.sdk.Rtcc;

import e.a.e.network.ApiResponse;

/**
 * Handles the response of a pincode request and refreshes the host with the code.
 */
public class PincodeCallback2 implements Callback<ApiResponse<Pincode>> {

    public final Agent agent;
    public final Code code;
    public final SessionHost host;
    public final AgentManager owner;

    public PincodeCallback2(AgentManager owner, Agent agent, SessionHost host, Code code) {
        this.owner = owner;
        this.agent = agent;
        this.host = host;
        this.code = code;
    }

    @Override
    public void onResponse(Call<ApiResponse<Pincode>> call, Response<ApiResponse<Pincode>> response) {
        AgentManager.logResponse(call, response);

        // handleUnauthorized runs first and, because of the short-circuit, decides alone when it
        // returns true. isSuccessful is checked only when it returns false.
        if (owner.handleUnauthorized(agent, response) || !response.isSuccessful()) {
            ((SessionActivity)this.host).showProgress(false);
            ((SessionActivity)this.host).bindCode(code);
            return;
        }

        Pincode pincode = ApiResponse.getData(response.body());
        if (pincode == null) {
            ((SessionActivity)this.host).showProgress(false);
            ((SessionActivity)this.host).bindCode(code);
            return;
        }

        // The flag is set on the Code object passed in, even when that code is no longer the
        // current one.
        code.resent = true;

        // only the code currently in use is stored and broadcast
        if (owner.getCode() == this.code) {
            owner.codeStore.set(code);
            Rtcc.instance().bus().post(code);
        }

        ((SessionActivity)this.host).showProgress(false);
        ((SessionActivity)this.host).bindCode(code);
    }

    @Override
    public void onFailure(Call<ApiResponse<Pincode>> call, Throwable throwable) {
        // Network or parse failures are logged, then the host is reset the same way as in the
        // error branches.
        AgentManager.logFailure(call, throwable);
        ((SessionActivity)this.host).showProgress(false);
        ((SessionActivity)this.host).bindCode(code);
    }
}
