/*
 * Carries the outcome of a Retrofit call: an optional ApiCallback holding the Call plus either its
 * Response or the Throwable it failed with. The success and failure factories each leave the other
 * of those two fields null.
 */
package e.a.e.network;

import retrofit2.Call;
import retrofit2.Response;

public abstract class ApiCall<T> {

	public final ApiCallback<T> result;

	public ApiCall() {
		this.result = null;
	}

	public ApiCall(final ApiCallback<T> result) {
		this.result = result;
	}

	public static class ApiCallback<T> {

		public final Call<T> call;
		public final Response<T> response;
		public final Throwable error;

		public ApiCallback(final Call<T> call, final Response<T> response, final Throwable error) {
			this.call = call;
			this.response = response;
			this.error = error;
		}

		/**
		 * Copies the source's result into a new callback; a source made with the no-argument
		 * constructor yields one whose three fields are all null.
		 */
		public static <T> ApiCallback<T> from(final ApiCall<T> source) {
			return new ApiCallback<>(source.result != null ? source.result.call : null,
					source.result != null ? source.result.response : null,
					source.result != null ? source.result.error : null);
		}

		public static <T> ApiCallback<T> failure(final Call<T> call, final Throwable error) {
			return new ApiCallback<>(call, null, error);
		}

		public static <T> ApiCallback<T> success(final Call<T> call, final Response<T> response) {
			return new ApiCallback<>(call, response, null);
		}

	}

}
