package e.a.e.network;

import java.io.IOException;
import java.lang.reflect.Method;

import o.a0;
import o.f0;
import o.k0;

/**
 * Takes timeouts from annotations on the Method found in the request's tags and applies them to
 * this call only.
 */
public class TimeoutInterceptor implements a0 {
   @Override
   public k0 a(a0.a chain) throws IOException {
      o.p0.h.g chain_ = (o.p0.h.g)chain;
      f0 request = chain_.f_4;
      q.l_2 invocationMetadata = (q.l_2)q.l_2.class.cast(request.f_4.get(q.l_2.class));
      Method method = null;
      // With no tag or no method, every timeout stays as the chain already has it.
      if (invocationMetadata != null) {
         method = invocationMetadata.a;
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
         chain = chain_.d(connectTimeout.value(), connectTimeout.unit());
      } else if (timeout != null && timeout.connect() >= 0) {
         chain = chain_.d(timeout.connect(), timeout.unit());
      }

      // Each adjustment returns a new chain. Later steps must build on the reassigned one, or
      // earlier changes are lost.
      chain_ = (o.p0.h.g)chain;
      Timeout.WriteTimeout writeTimeout = null;
      if (method != null) {
         writeTimeout = (Timeout.WriteTimeout)method.getAnnotation(Timeout.WriteTimeout.class);
      }

      if (writeTimeout != null) {
         chain = chain_.f(writeTimeout.value(), writeTimeout.unit());
      } else if (timeout != null && timeout.write() >= 0) {
         chain = chain_.f(timeout.write(), timeout.unit());
      }

      chain_ = (o.p0.h.g)chain;
      Timeout.ReadTimeout readTimeout = null;
      if (method != null) {
         readTimeout = (Timeout.ReadTimeout)method.getAnnotation(Timeout.ReadTimeout.class);
      }

      if (readTimeout != null) {
         chain = chain_.e(readTimeout.value(), readTimeout.unit());
      } else if (timeout != null && timeout.read() >= 0) {
         // Zero is passed on as set; only negative values are skipped.
         chain = chain_.e(timeout.read(), timeout.unit());
      }

      return ((o.p0.h.g)chain).c(request);
   }
}
