package e.a.e.c0.report;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback that does nothing
 * on any event
 *
 */
public final class EmptyCallback implements Callback<Void> {
	/**
	 * Used where a request's outcome is ignored; a success, a rejected response and a failure are
	 * all dropped.
	 */
	@Override
	public void onResponse(Call<Void> call, Response<Void> response) {
		// EMPTY
	}

	@Override
	public void onFailure(Call<Void> call, Throwable error) {
		// EMPTY
	}
}
