/*
 * Holds one value that reads as null once its lifetime has passed, timed on the boot-relative
 * monotonic clock.
 */
package app.listeners;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class ExpiringValue<T> {

    public T value;

    /**
     * Long.MAX_VALUE means the value never expires. This is the state both before any set and
     * after clear.
     */
    public long expiresAtMillis = Long.MAX_VALUE;

    public void clear() {
        this.value = null;
        this.expiresAtMillis = Long.MAX_VALUE;
    }

    public T get() {
        final T result;
        // The comparison is strictly greater, so the value is still returned at exactly the expiry
        // instant. An expired value is also cleared here, so stale data is released on first
        // access.
        if (SystemClock.elapsedRealtime() > expiresAtMillis) {
            clear();
            result = null;
        } else {
            result = value;
        }
        return result;
    }

    public void set(T value, long duration, TimeUnit unit) {
        this.value = value;

        final long elapsedRealtime = SystemClock.elapsedRealtime();
        // Example: set at an elapsed time of 10,000 ms with 5 minutes gives an expiry of 310,000
        // ms. elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
        this.expiresAtMillis = elapsedRealtime + unit.toMillis(duration);
    }
}
