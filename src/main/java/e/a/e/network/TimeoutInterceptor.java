/*
 * Applies per-endpoint OkHttp timeouts taken from annotations on the Retrofit service method that
 * produced the request. The Method comes from the request's Invocation tag and is checked for
 * @Timeout and for the single-purpose ConnectTimeout, WriteTimeout and ReadTimeout annotations.
 * Connect, write and read are handled in that order, each step replacing the chain with a copy
 * that carries the new value, and the final chain proceeds with the unchanged request. Without a
 * tag or an annotation, the chain's own timeouts stay in effect.
 */
package e.a.e.network;

import java.io.IOException;
import java.lang.reflect.Method;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Invocation;

public class TimeoutInterceptor implements Interceptor {
   @Override
   public Response intercept(Interceptor.Chain chain) throws IOException {
      Interceptor.Chain chain_ = chain;
      Request request = chain_.request();
      Invocation invocationMetadata = request.tag(Invocation.class);
      Method method = null;
      // A request with no Invocation tag leaves method null, so every lookup below is skipped.
      if (invocationMetadata != null) {
         method = invocationMetadata.method();
      }

      Timeout timeout = null;
      if (method != null) {
         timeout = (Timeout)method.getAnnotation(Timeout.class);
      }

      Timeout.ConnectTimeout connectTimeout = null;
      if (method != null) {
         connectTimeout = (Timeout.ConnectTimeout)method.getAnnotation(Timeout.ConnectTimeout.class);
      }

      // A dedicated annotation wins over the matching value of @Timeout.
      if (connectTimeout != null) {
         chain = chain_.withConnectTimeout(connectTimeout.value(), connectTimeout.unit());
      } else if (timeout != null && timeout.connect() >= 0) {
         chain = chain_.withConnectTimeout(timeout.connect(), timeout.unit());
      }

      // chain_ is refreshed so that the next with-call builds on the connect change instead of
      // discarding it.
      chain_ = chain;
      Timeout.WriteTimeout writeTimeout = null;
      if (method != null) {
         writeTimeout = (Timeout.WriteTimeout)method.getAnnotation(Timeout.WriteTimeout.class);
      }

      if (writeTimeout != null) {
         chain = chain_.withWriteTimeout(writeTimeout.value(), writeTimeout.unit());
      } else if (timeout != null && timeout.write() >= 0) {
         chain = chain_.withWriteTimeout(timeout.write(), timeout.unit());
      }

      chain_ = chain;
      Timeout.ReadTimeout readTimeout = null;
      if (method != null) {
         readTimeout = (Timeout.ReadTimeout)method.getAnnotation(Timeout.ReadTimeout.class);
      }

      if (readTimeout != null) {
         chain = chain_.withReadTimeout(readTimeout.value(), readTimeout.unit());
      } else if (timeout != null && timeout.read() >= 0) {
         chain = chain_.withReadTimeout(timeout.read(), timeout.unit());
      }

      return chain.proceed(request);
   }
}
