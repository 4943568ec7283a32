/*
 * Declares a success and failure callback pair for sending a code, each with its own result type.
 */
package app.agent.api;

import com.lanmezo.universal.agent.Code;

import e.a.e.network.ApiCall;

public interface CodeCallbacks {

    class CodeResult extends ApiCall<Void> {

        public CodeResult(ApiCall.ApiCallback<Void> callback, Code code) {
            super(callback);
        }
    }

    class CodeFailure extends ApiCall<Void> {

        public final Code code;

        /**
         * The failure keeps the code but has no API callback; it uses ApiCall's no-argument
         * constructor.
         */
        public CodeFailure(Code code) {
            this.code = code;
        }
    }

    void notifyCodeSent(CodeResult result);

    void notifyCodeFailed(CodeFailure error);
}
