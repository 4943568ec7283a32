package e.a.e.network;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import o.a0;
import o.b0;
import o.c0;
import o.e0;
import o.f0;
import o.j0;
import o.k0;
import o.l0;

/**
 * Writes one log entry before the request goes on and one after the response returns. How much
 * each entry holds follows level.
 */
public final class LoggingInterceptor implements a0 {
   public static final Charset UTF8 = StandardCharsets.UTF_8;

   /**
    * Volatile, so a level set on another thread is seen by later calls.
    */
   public volatile LoggingInterceptor.Level level;

   public LoggingInterceptor() {
      this.level = LoggingInterceptor.Level.NONE;
   }

   /**
    * Content type and length come from the body itself. A length of -1 is taken as unknown and
    * left out.
    */
   public static void appendRequestBody(StringBuilder builder, j0 requestBody) throws IOException {
      if (requestBody.b() != null) {
         builder.append('\n').append("Content-Type: ").append(requestBody.b());
      }

      if (requestBody.a() != -1L) {
         builder.append('\n').append("Content-Length: ").append(requestBody.a());
      }

   }

   // Content headers are logged from the body; the auth token is never logged.
   public static void appendHeaders(StringBuilder builder, o.y headers) {
      if (headers != null) {
         int i = 0;

         for(int count = headers.size(); i < count; ++i) {
            String header = headers.i(i);
            if (!header.equals("X-Authorization-Token") && !"Content-Type".equalsIgnoreCase(header) && !"Content-Length".equalsIgnoreCase(header)) {
               builder.append('\n').append(header).append(": ").append(headers.p(i));
            }
         }
      }

   }

   /**
    * With no media type the text is decoded as UTF-8.
    */
   public static Charset charsetOrDefault(b0 mediaType) {
      Charset charset;
      if (mediaType != null) {
         charset = mediaType.a(UTF8);
      } else {
         charset = UTF8;
      }

      return charset;
   }

   /**
    * True only when Content-Encoding is present and is not "identity" in any case. Null headers
    * count as not encoded.
    */
   public final boolean isEncoded(o.y headers) {
      String encoding;
      if (headers != null) {
         encoding = headers.c("Content-Encoding");
      } else {
         encoding = null;
      }

      return encoding != null && !encoding.equalsIgnoreCase("identity");
   }

   // Looks at up to 16 code points of the first 64 bytes for control characters.
   public static boolean isPlainText(p.e_2 buffer) {
      try {
         p.e_2 prefix = new p.e_2();
         long size = buffer.o;
         long byteCount = 0;
         // A body under 64 bytes is checked whole; 20 bytes gives byteCount 20.
         if (size < 64) {
            byteCount = size;
         } else {
            byteCount = 64;
         }

         buffer.e(prefix, 0, byteCount);
         int i = 0;

         int codePoint;
         do {
            if (i >= 16) {
               return true;
            }

            // Running out of bytes before 16 code points still counts as text, so an empty body is
            // plain.
            if (prefix.K()) {
               return true;
            }

            ++i;
            codePoint = prefix.M();
            // Tabs, newlines and carriage returns are whitespace and pass. Any other control
            // character marks the body as binary.
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
               return false;
            }
         } while(true);
      } catch (EOFException e) {
         // An EOFException while reading counts as binary.
         return false;
      }
   }

   @Override
   public k0 a(a0.a chain) throws IOException {
      StringBuilder log = new StringBuilder(1024);
      // Read once, so one call uses a single level even if the field changes meanwhile.
      Level logLevel = this.level;
      o.p0.h.g chain_ = (o.p0.h.g)chain;
      f0 request = chain_.f_4;
      if (logLevel == LoggingInterceptor.Level.NONE) {
         return chain_.c(request);
      }

      boolean logBody = logLevel == LoggingInterceptor.Level.BODY;
      // BODY includes HEADERS. BASIC logs only the request and status lines.
      boolean logHeaders = logBody || logLevel == LoggingInterceptor.Level.HEADERS;
      j0 requestBody = request.e_4;
      boolean hasRequestBody;
      if (requestBody != null) {
         hasRequestBody = true;
      } else {
         hasRequestBody = false;
      }

      o.l_2 connection = chain_.a();
      log.append("--> ");
      // With no connection the protocol column is left empty.
      log.append(request.c_3).append(' ').append(request.b).append(' ').append((Object)(connection != null ? ((o.p0.g.i_2)connection).e_4 : ""));
      // Without headers the size is shown inline, and an unknown length prints as -1.
      if (!logHeaders && hasRequestBody) {
         log.append('\n').append(" (").append(requestBody.a()).append("-byte body)");
      }

      if (logHeaders) {
         if (hasRequestBody) {
            appendRequestBody(log, requestBody);
         }

         o.y headers = request.d;
         appendHeaders(log, headers);
         if (logBody && hasRequestBody) {
            if (this.isEncoded(request.d)) {
               log.append('\n').append("--> END ").append(request.c_3).append(" (encoded body omitted)");
            } else if (requestBody instanceof c0) {
               c0 multipartBody = (c0)requestBody;

               // Each part is framed by the boundary and gets its own headers, encoding check and
               // text test.
               for (c0.c part : multipartBody.f_4) {
                  log.append("\n--").append(multipartBody.f());
                  j0 partBody = part.b;
                  boolean hasPartBody = partBody != null;
                  if (hasPartBody) {
                     appendRequestBody(log, partBody);
                  }

                  o.y partHeaders = part.a_4;
                  appendHeaders(log, partHeaders);
                  if (!hasPartBody) {
                     log.append('\n');
                  } else if (this.isEncoded(partHeaders)) {
                     log.append('\n').append("(encoded body omitted)");
                  } else {
                     p.e_2 partBuffer = new p.e_2();
                     partBody.e(partBuffer);
                     if (isPlainText(partBuffer)) {
                        long partSize = partBuffer.o;
                        int length = log.length();
                        // Keeps the entry near 3072 (0xc00) characters. With 2,000 already logged,
                        // at most 1,072 bytes of the part are read.
                        if ((long)length + partSize > 0xc00L) {
                           partSize = (long)(3072 - length);
                        }

                        String partBodyString = partBuffer.z(partSize, charsetOrDefault(partBody.b()));
                        log.append('\n').append(partBodyString).append('\n').append("(").append(partBody.a()).append("-byte body)");
                     } else {
                        log.append('\n').append("(binary ").append(partBody.a()).append("-byte body omitted)");
                     }
                  }
               }

               log.append('\n').append("--").append(multipartBody.f()).append("--").append('\n');
               log.append("--> END ").append(request.c_3).append(" (").append(requestBody.a()).append("-byte body)");
            } else {
               p.e_2 buffer = new p.e_2();
               requestBody.e(buffer);
               if (isPlainText(buffer)) {
                  long size = buffer.o;
                  int length = log.length();
                  long byteCount;
                  // Only the room left under 3072 is used. A 5,000-byte body after 1,000 logged
                  // characters is cut to 2,072 bytes.
                  if ((long)length + size > 0xc00L) {
                     byteCount = (long)(3072 - length);
                  } else {
                     byteCount = size;
                  }

                  String body = buffer.z(byteCount, charsetOrDefault(requestBody.b()));
                  log.append('\n');
                  log.append(body).append('\n').append("--> END ");
                  log.append(request.c_3).append(" (").append(requestBody.a()).append("-byte body)");
               } else {
                  log.append('\n').append("--> END ").append(request.c_3).append(" (binary ").append(requestBody.a()).append("-byte body omitted)");
               }
            }
         } else {
            log.append('\n').append("--> END ").append(request.c_3);
         }
      }

      // The request entry is written before the call, so it appears even when the call fails. The
      // builder is then reused for the response.
      Log.i("OkHttp", log.toString());
      log.setLength(0);
      long startNs = System.nanoTime();

      k0 response;
      try {
         response = chain_.c(request);
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder("<-- HTTP FAILED: ").append(request.c_3).append(' ').append(request.b).append(' ');
         e0 protocol;
         if (connection != null) {
            protocol = ((o.p0.g.i_2)connection).e_4;
         } else {
            protocol = e0.HTTP_1_1;
         }

         Log.i("OkHttp", sb.append(protocol).append(' ').append(e).toString());
         throw e;
      }

      long tookNs = System.nanoTime() - startNs;
      // The elapsed time covers only the chain call.
      long tookMs = TimeUnit.NANOSECONDS.toMillis(tookNs);
      l0 responseBody = response.t;
      long contentLength = responseBody.a();
      // A content length of -1 prints as unknown-length.
      String bodySize = contentLength != -1L ? contentLength + "-byte" : "unknown-length";
      // An empty status message is left out rather than leaving a stray space.
      log.append('\n').append("<-- ").append(response.q).append(response.p.isEmpty() ? "" : new StringBuilder().append(' ').append(response.p).toString()).append(' ').append(response.n.b).append(" (").append(tookMs).append("ms").append(!logHeaders ? ", " + bodySize + " body" : "").append(')');
      if (logHeaders) {
         o.y headers = response.s;
         int i = 0;

         for(int count = headers.size(); i < count; ++i) {
            log.append('\n').append(headers.i(i)).append(": ").append(headers.p(i));
         }

         if (logBody) {
            p.i_2 unusedValue = o.p0.h.e_2.a_4;
            // When this check fails, only the end marker is logged.
            if (o.p0.h.e_2.a(response)) {
               if (this.isEncoded(response.s)) {
                  log.append('\n').append("<-- END HTTP (encoded body omitted)");
               } else {
                  p.h source = responseBody.c();
                  // Asks the source for up to Long.MAX_VALUE bytes before its buffer is read for
                  // logging.
                  source.B(9223372036854775807L);
                  p.e_2 buffer = source.i();
                  if (isPlainText(buffer)) {
                     // A declared length of zero logs no text, only the end line with the buffered
                     // size.
                     if (contentLength != 0L) {
                        // Text is read from a clone, so buffer.o below still reports the full
                        // size.
                        p.e_2 clone = buffer.clone();
                        long snapshotSize = clone.o;
                        int length = log.length();
                        long snapshotByteCount;
                        if ((long)length + snapshotSize > 0xc00L) {
                           snapshotByteCount = (long)(3072 - length);
                        } else {
                           snapshotByteCount = snapshotSize;
                        }

                        String body = clone.z(snapshotByteCount, charsetOrDefault(responseBody.b()));
                        log.append('\n').append(body);
                     }

                     log.append('\n').append("<-- END HTTP (").append(buffer.o).append("-byte body)");
                  } else {
                     log.append('\n').append("<-- END HTTP (binary ").append(buffer.o).append("-byte body omitted)");
                  }
               }
            } else {
               log.append('\n').append("<-- END HTTP");
            }
         } else {
            log.append('\n').append("<-- END HTTP");
         }
      }

      Log.i("OkHttp", log.toString());
      return response;
   }

   public enum Level {
      NONE,
      BASIC,
      HEADERS,
      BODY;
   }
}
