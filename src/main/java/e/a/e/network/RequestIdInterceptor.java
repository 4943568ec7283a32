package e.a.e.network;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Gives every request a fresh random X-Request-ID and replaces any value it already had.
 */
public class RequestIdInterceptor implements Interceptor {
   @Override
   public Response intercept(Interceptor.Chain chain) throws IOException {
      String uuid = UUID.randomUUID().toString();
      // header() removes any earlier value, which leaves exactly one X-Request-ID header.
      return chain.proceed(chain.request().newBuilder().header("X-Request-ID", uuid).build());
   }
}
