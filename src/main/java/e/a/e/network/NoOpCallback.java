/*
 * Retrofit callback whose onResponse and onFailure both ignore their arguments, so a call enqueued
 * with it discards its outcome.
 */
package e.a.e.network;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NoOpCallback<T> implements Callback<T> {

	@Override
	public void onResponse(final Call<T> call, final Response<T> response) {
	}

	@Override
	public void onFailure(final Call<T> call, final Throwable t) {
	}

}
