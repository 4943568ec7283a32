package e.a.e.network;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import o.a0;
import o.f0;
import o.j0;
import o.k0;
import o.z;

/**
 * Gives every request a fresh random X-Request-ID and replaces any value it already had.
 */
public class RequestIdInterceptor implements a0 {
   @Override
   public k0 a(a0.a chain) throws IOException {
      o.p0.h.g realChain = (o.p0.h.g)chain;
      f0 request = realChain.f_4;
      new LinkedHashMap();
      z url = request.b;
      String method = request.c_3;
      j0 body = request.e_4;
      Map tags;
      if (request.f_4.isEmpty()) {
         tags = new LinkedHashMap();
      } else {
         tags = f.s.g.Z(request.f_4);
      }

      o.y.a headers = request.d.k();
      String uuid = UUID.randomUUID().toString();
      o.y.b headersCompanion = o.y.o_3;
      headersCompanion.a("X-Request-ID");
      headersCompanion.b(uuid, "X-Request-ID");
      // Removing first leaves exactly one X-Request-ID header.
      headers.d("X-Request-ID");
      headers.b("X-Request-ID", uuid);
      if (url == null) {
         throw new IllegalStateException("url == null".toString());
      }

      o.y builtHeaders = headers.c();
      byte[] unusedBytes = o.p0.c.a_4;
      Map immutableTags;
      // Empty tags share one empty map. Otherwise an unmodifiable copy fixes the new request's
      // tags.
      if (tags.isEmpty()) {
         immutableTags = f.s.o_2.n;
      } else {
         immutableTags = Collections.unmodifiableMap(new LinkedHashMap(tags));
      }

      return realChain.c(new f0(url, method, builtHeaders, body, immutableTags));
   }
}
