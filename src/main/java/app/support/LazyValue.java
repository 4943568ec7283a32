/*
 * Lazily creates a value once under a lock held on the reference, and set replaces it without
 * locking.
 */
package app.support;

import java.util.concurrent.atomic.AtomicReference;

public abstract class LazyValue<T> {

	public final AtomicReference<T> value = new AtomicReference<>();

	public final T get() {
		if (value.get() == null) {
			synchronized (value) {
				if (value.get() == null) {
					// A null result from create is not cached, so create runs again on the next
					// get.
					value.set(create());
				}
			}
		}
		return value.get();
	}

	public abstract T create();

	public void set(T newValue) {
		this.value.set(newValue);
	}
}
