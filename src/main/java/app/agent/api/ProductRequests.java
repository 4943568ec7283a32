/*
 * Declares the request objects for listing products and selecting one, plus an interface that
 * executes a select request and cancels a list request.
 */
package app.agent.api;

import e.a.e.network.ApiCall;
import e.a.e.network.ApiResponse;

public interface ProductRequests {

    class ProductListRequest extends ApiCall<ApiResponse<Identity>> {
        /**
         * Builds the request without a client callback.
         */
        public ProductListRequest() {
        }

        public ProductListRequest(ApiCallback<ApiResponse<Identity>> clientCallback) {
            super(clientCallback);
        }
    }

    class ProductSelectRequest extends ApiCall<ApiResponse<Identity>> {

        /**
         * The request body for the selection, kept exactly as passed.
         */
        public final ApiResponse<Identity> body;

        public ProductSelectRequest(ApiCallback<ApiResponse<Identity>> clientCallback, ApiResponse<Identity> body) {
            super(clientCallback);
            this.body = body;
        }
    }
    void execute(ProductSelectRequest request);
    void cancel(ProductListRequest request);

}
