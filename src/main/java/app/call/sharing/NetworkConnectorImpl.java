/*
 * Service locator that builds API services from a Retrofit client, with value equality based on
 * that client.
 */
package app.call.sharing;

import app.lookup.ServiceLocator;

import java.util.Objects;

import retrofit2.Retrofit;

public final class NetworkConnectorImpl implements ServiceLocator {

  public final Retrofit client;

  /**
   * Constructor of the ServiceLocator implementation.
   */
  public NetworkConnectorImpl(Retrofit client) {
    this.client = client;
  }

  /**
   * Get a service from the client.
   *
   * @param service target class
   * @return reference of service
   */
  @Override
  public <T> T find(Class<T> service) {
    // Retrofit builds an implementation of the given interface; a class that is not an interface
    // makes it throw IllegalArgumentException.
    return this.client.create(service);
  }

  @Override
  public boolean equals(Object other) {
    // Equal when it is the same instance, or another NetworkConnectorImpl whose client is equal,
    // including when both clients are null.
    if (this != other) {
      if (other instanceof NetworkConnectorImpl) {
        NetworkConnectorImpl that = (NetworkConnectorImpl) other;
        if (Objects.equals(this.client, that.client)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    Retrofit client = this.client;
    // A null client hashes to 0, which matches equals for two null clients.
    return client != null ? client.hashCode() : 0;
  }

  @Override
  public String toString() {
    return new StringBuilder("NetworkConnectorImpl(client=").append(this.client).append(")").toString();
  }
}
