package e.a.e.c0.report;

import q.a0;
import q.f_2;

/**
 * Callback that does nothing
 * on any event
 *
 */
public final class EmptyCallback implements f_2<Void> {
	/**
	 * Used where a request's outcome is ignored; a success, a rejected response and a failure are
	 * all dropped.
	 */
	@Override
	public void a(q.d<Void> call, a0<Void> response) {
		// EMPTY
	}

	@Override
	public void b(q.d<Void> call, Throwable error) {
		// EMPTY
	}
}
