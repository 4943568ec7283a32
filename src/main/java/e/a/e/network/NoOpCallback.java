package e.a.e.network;

import q.a0;

/**
 * Ignores both the response and the failure, for calls whose outcome is not needed.
 */
public class NoOpCallback<T> implements q.f_2<T> {

	@Override
	public void a(final q.d<T> call, final a0<T> response) {
	}

	@Override
	public void b(final q.d<T> call, final Throwable t) {
	}

}
