/*
 * Declares a result and failure callback pair for pincode requests; both result types wrap the API
 * callback.
 */
package app.agent.api;

import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Pincode;

import e.a.e.network.ApiCall;
import e.a.e.network.ApiResponse;

public interface PincodeCallbacks {

    class PincodeResult extends ApiCall<ApiResponse<Pincode>> {

        public final Code code;

        public PincodeResult(ApiCall.ApiCallback<ApiResponse<Pincode>> callback, Code code) {
            super(callback);
            // Keeps the code next to the wrapped callback.
            this.code = code;
        }
    }

    class PincodeFailure extends ApiCall<ApiResponse<Pincode>> {

        /**
         * The no-argument form leaves ApiCall without a callback.
         */
        public PincodeFailure() {
        }

        /**
         * ApiCallback resolves unqualified because it is a member type inherited from ApiCall.
         */
        public PincodeFailure(ApiCallback<ApiResponse<Pincode>> callback) {
            super(callback);
        }
    }

    void onPincodeResult(PincodeResult result);

    void onPincodeFailure(PincodeFailure result);
}
