package app.lookup;

/**
 * Lookup by class object, so the caller gets a typed instance without casting.
 */
public interface ServiceLocator {
    /**
     * Returns the instance provided for the given class.
     * @param serviceClass the class of the instance to return.
     * @param <T> the type of the instance that must be returned.
     */
    <T> T find(Class<T> serviceClass);
}
