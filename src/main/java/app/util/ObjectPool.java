/*
 * Keeps up to a fixed number of objects for reuse as a last-in, first-out stack. release pushes an
 * object into items at index size, and acquire pops the one at size - 1 and clears its slot. Both
 * hold the lock object, so the array and size change together. An object already in the pool is
 * refused by identity, and a full pool declines the object.
 */
package app.util;

public class ObjectPool {
    public final Object[] items;
    public final Object lock;
    public int size;

    /**
     * maxSize fixes the array length for the pool's lifetime; zero or negative throws before any
     * field is set.
     */
    public ObjectPool(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }

        items = new Object[maxSize];
        lock = new Object();
    }

    public Object acquire() {
        synchronized (lock) {
            if (size > 0) {
                final int lastPooledIndex = size - 1;
                Object item = items[lastPooledIndex];
                // Nulling the slot means the pool no longer refers to the object it hands out.
                items[lastPooledIndex] = null;
                size--;
                return item;
            }
            // An empty pool returns null; it never creates objects itself.
            return null;
        }
    }

    /**
     * Compares by identity (==), not equals, and looks only at the occupied slots 0 to size - 1.
     */
    public final boolean contains(Object element) {
        boolean result = false;
        for (int i = 0; i < size; i++) {
            if (items[i] == element) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * @return <code>true</code> if the element was added to the pool or <code>false</code> otherwise.
     */

    public boolean release(Object element) {
        synchronized (lock) {
            // Releasing an instance that is already pooled throws, so later acquires can't hand
            // the same instance out twice.
            if (contains(element)) {
                throw new IllegalStateException("Already in the pool!");
            }
            // Example with maxSize 2: two releases fill slots 0 and 1 and return true; a third
            // returns false and the object is not kept.
            if (size < items.length) {
                items[size] = element;
                size++;
                return true;
            }
            return false;
        }
    }
}
