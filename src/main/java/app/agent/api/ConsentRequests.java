/*
 * Declares two request types for consent and an interface whose execute takes the cancel request
 * and whose cancel takes the submit request.
 */
package app.agent.api;

import e.a.e.network.ApiCall;

public interface ConsentRequests {

    class ConsentSubmitRequest extends ApiCall<Void> {

        public ConsentSubmitRequest(ApiCallback<Void> clientCallback) {
            super(clientCallback);
        }
    }

    /**
     * Has no constructor of its own, so it relies on ApiCall's no-argument constructor.
     */
    class ConsentCancelRequest extends ApiCall<Void> {
    }

    void execute(ConsentCancelRequest request);
    void cancel(ConsentSubmitRequest request);

}
