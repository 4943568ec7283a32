/*
 * Declares the request objects for listing use cases and selecting some, plus an interface that
 * executes a select request and cancels a list request. Both requests expect an ApiResponse of
 * Identity. The list request can be built with or without a client callback.
 */
package app.agent.api;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Consent;
import com.lanmezo.universal.agent.Usecase;

import java.util.List;

import e.a.e.network.ApiCall;
import e.a.e.network.ApiResponse;

public interface UsecaseRequests {

    class UsecaseListRequest extends ApiCall<ApiResponse<Identity>> {
        /**
         * Builds the request without a client callback.
         */
        public UsecaseListRequest() {
        }

        public UsecaseListRequest(ApiCallback<ApiResponse<Identity>> callback) {
            super(callback);
        }
    }

    class UsecaseSelectRequest extends ApiCall<ApiResponse<Identity>> {

        public final List<Usecase> usecases;

        /**
         * Of the constructor arguments, only the callback, which goes to ApiCall, and the usecase
         * list are kept. The agent, consent and code are not stored on the request.
         */
        public UsecaseSelectRequest(ApiCallback<ApiResponse<Identity>> callback, Agent agent, List<Usecase> usecases,
                                    Consent consent, Code code) {
            super(callback);
            this.usecases = usecases;
        }
    }

    void execute(UsecaseSelectRequest request);
    void cancel(UsecaseListRequest request);
}
