/*
 * Logs each OkHttp exchange to Android's log under the "OkHttp" tag, with the detail chosen by the
 * volatile level field: NONE passes requests through without logging, BASIC logs the request line
 * and the status line, HEADERS adds headers, and BODY adds text bodies. intercept builds one entry
 * for the request and writes it before proceeding, then builds and writes a second entry for the
 * response, or one for the failure. Static helpers append body content headers, filter request
 * headers, pick a charset and test whether a buffer looks like text. Text bodies are cut so that
 * each entry stays near 3072 characters.
 */
package e.a.e.network;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okio.Buffer;
import okio.BufferedSource;

public final class LoggingInterceptor implements Interceptor {
   public static final Charset UTF8 = StandardCharsets.UTF_8;

   /**
    * Read once at the start of each intercept call, so a change made from another thread affects
    * only later requests; it starts as NONE.
    */
   public volatile LoggingInterceptor.Level level;

   public LoggingInterceptor() {
      this.level = LoggingInterceptor.Level.NONE;
   }

   /**
    * Appends the body's own Content-Type and Content-Length; a null type is skipped, and so is a
    * length of -1, which means unknown.
    */
   public static void appendRequestBody(StringBuilder builder, RequestBody requestBody) throws IOException {
      if (requestBody.contentType() != null) {
         builder.append('\n').append("Content-Type: ").append(requestBody.contentType());
      }

      if (requestBody.contentLength() != -1L) {
         builder.append('\n').append("Content-Length: ").append(requestBody.contentLength());
      }

   }

   // Content headers are logged from the body; the auth token is never logged.
   public static void appendHeaders(StringBuilder builder, Headers headers) {
      // A null Headers, which a multipart part can have, appends nothing.
      if (headers != null) {
         int i = 0;

         for(int count = headers.size(); i < count; ++i) {
            String header = headers.name(i);
            if (!header.equals("X-Authorization-Token") && !"Content-Type".equalsIgnoreCase(header) && !"Content-Length".equalsIgnoreCase(header)) {
               builder.append('\n').append(header).append(": ").append(headers.value(i));
            }
         }
      }

   }

   /**
    * Uses the charset parameter of the media type, else UTF-8; e.g. "text/plain;
    * charset=ISO-8859-1" yields ISO-8859-1, while "application/json" or a null type yields UTF-8.
    */
   public static Charset charsetOrDefault(MediaType mediaType) {
      Charset charset;
      if (mediaType != null) {
         charset = mediaType.charset(UTF8);
      } else {
         charset = UTF8;
      }

      return charset;
   }

   /**
    * True only when Content-Encoding is present and not "identity" in any case, e.g. gzip; such
    * bodies are not printed because their bytes are encoded.
    */
   public final boolean isEncoded(Headers headers) {
      String encoding;
      if (headers != null) {
         encoding = headers.get("Content-Encoding");
      } else {
         encoding = null;
      }

      return encoding != null && !encoding.equalsIgnoreCase("identity");
   }

   // Looks at up to 16 code points of the first 64 bytes for control characters.
   public static boolean isPlainText(Buffer buffer) {
      try {
         Buffer prefix = new Buffer();
         long size = buffer.size();
         long byteCount = 0;
         if (size < 64) {
            byteCount = size;
         } else {
            byteCount = 64;
         }

         // copyTo leaves the source buffer unread, so the caller can still read the whole body
         // afterwards.
         buffer.copyTo(prefix, 0, byteCount);
         int i = 0;

         int codePoint;
         do {
            if (i >= 16) {
               return true;
            }

            if (prefix.exhausted()) {
               return true;
            }

            ++i;
            // Running out of bytes partway through a multibyte sequence throws EOFException, which
            // is caught below and counts as not text; "\n" and "\t" pass as whitespace, while a
            // NUL byte returns false.
            codePoint = prefix.readUtf8CodePoint();
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
               return false;
            }
         } while(true);
      } catch (EOFException e) {
         return false;
      }
   }

   @Override
   public Response intercept(Interceptor.Chain chain) throws IOException {
      // One builder serves both entries: the request entry is logged and cleared before
      // proceeding, and the response entry is then built in it.
      StringBuilder log = new StringBuilder(1024);
      Level logLevel = this.level;
      Interceptor.Chain chain_ = chain;
      Request request = chain_.request();
      // At NONE, no formatting happens and the request is forwarded untouched.
      if (logLevel == LoggingInterceptor.Level.NONE) {
         return chain_.proceed(request);
      }

      boolean logBody = logLevel == LoggingInterceptor.Level.BODY;
      // Levels nest: BODY implies headers, and both imply the BASIC lines.
      boolean logHeaders = logBody || logLevel == LoggingInterceptor.Level.HEADERS;
      RequestBody requestBody = request.body();
      boolean hasRequestBody;
      if (requestBody != null) {
         hasRequestBody = true;
      } else {
         hasRequestBody = false;
      }

      Connection connection = chain_.connection();
      log.append("--> ");
      // The protocol is known only when chain.connection() is non-null; otherwise nothing is
      // printed in its place.
      log.append(request.method()).append(' ').append(request.url()).append(' ').append((Object)(connection != null ? connection.protocol() : ""));
      // At BASIC, the request body is summarized only by its length, which prints -1 when the
      // length is unknown.
      if (!logHeaders && hasRequestBody) {
         log.append('\n').append(" (").append(requestBody.contentLength()).append("-byte body)");
      }

      if (logHeaders) {
         if (hasRequestBody) {
            // Content-Type and Content-Length come from the body here, because appendHeaders skips
            // them.
            appendRequestBody(log, requestBody);
         }

         Headers headers = request.headers();
         appendHeaders(log, headers);
         if (logBody && hasRequestBody) {
            if (this.isEncoded(request.headers())) {
               log.append('\n').append("--> END ").append(request.method()).append(" (encoded body omitted)");
            } else if (requestBody instanceof MultipartBody) {
               MultipartBody multipartBody = (MultipartBody)requestBody;

               for (MultipartBody.Part part : multipartBody.parts()) {
                  log.append("\n--").append(multipartBody.boundary());
                  RequestBody partBody = part.body();
                  boolean hasPartBody = partBody != null;
                  if (hasPartBody) {
                     appendRequestBody(log, partBody);
                  }

                  Headers partHeaders = part.headers();
                  appendHeaders(log, partHeaders);
                  if (!hasPartBody) {
                     log.append('\n');
                  } else if (this.isEncoded(partHeaders)) {
                     log.append('\n').append("(encoded body omitted)");
                  } else {
                     Buffer partBuffer = new Buffer();
                     // writeTo serializes the part into memory only for logging; the real request
                     // body is written again by the chain.
                     partBody.writeTo(partBuffer);
                     if (isPlainText(partBuffer)) {
                        long partSize = partBuffer.size();
                        int length = log.length();
                        // 0xc00 is 3072. E.g. with the log at 3000 chars and a 500-byte part, only
                        // 72 bytes are read; once the log passes 3072, Math.max clamps the count
                        // to 0.
                        if ((long)length + partSize > 0xc00L) {
                           partSize = (long)Math.max(0, 3072 - length);
                        }

                        String partBodyString = partBuffer.readString(partSize, charsetOrDefault(partBody.contentType()));
                        log.append('\n').append(partBodyString).append('\n').append("(").append(partBody.contentLength()).append("-byte body)");
                     } else {
                        log.append('\n').append("(binary ").append(partBody.contentLength()).append("-byte body omitted)");
                     }
                  }
               }

               log.append('\n').append("--").append(multipartBody.boundary()).append("--").append('\n');
               // The END line reports the whole multipart body's length, not the sum of the
               // printed parts.
               log.append("--> END ").append(request.method()).append(" (").append(requestBody.contentLength()).append("-byte body)");
            } else {
               Buffer buffer = new Buffer();
               requestBody.writeTo(buffer);
               if (isPlainText(buffer)) {
                  long size = buffer.size();
                  int length = log.length();
                  long byteCount;
                  // Same cap as for parts: e.g. with the log at 1000 chars, a 100-byte body is
                  // read in full, and a 5000-byte body is cut to 2072 bytes.
                  if ((long)length + size > 0xc00L) {
                     byteCount = (long)(3072 - length);
                  } else {
                     byteCount = size;
                  }

                  String body = buffer.readString(byteCount, charsetOrDefault(requestBody.contentType()));
                  log.append('\n');
                  log.append(body).append('\n').append("--> END ");
                  log.append(request.method()).append(" (").append(requestBody.contentLength()).append("-byte body)");
               } else {
                  log.append('\n').append("--> END ").append(request.method()).append(" (binary ").append(requestBody.contentLength()).append("-byte body omitted)");
               }
            }
         } else {
            log.append('\n').append("--> END ").append(request.method());
         }
      }

      // The request is logged before proceeding, so it appears even if the call then fails.
      Log.i("OkHttp", log.toString());
      log.setLength(0);
      // The elapsed time covers the rest of the chain and the network, not the formatting above.
      long startNs = System.nanoTime();

      Response response;
      try {
         response = chain_.proceed(request);
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder("<-- HTTP FAILED: ").append(request.method()).append(' ').append(request.url()).append(' ');
         Protocol protocol;
         if (connection != null) {
            protocol = connection.protocol();
         } else {
            protocol = Protocol.HTTP_1_1;
         }

         Log.i("OkHttp", sb.append(protocol).append(' ').append(e).toString());
         throw e;
      }

      long tookNs = System.nanoTime() - startNs;
      long tookMs = TimeUnit.NANOSECONDS.toMillis(tookNs);
      ResponseBody responseBody = response.body();
      // A length of -1 means unknown and prints as "unknown-length"; the size is shown in the
      // status line only at BASIC.
      long contentLength = responseBody.contentLength();
      String bodySize = contentLength != -1L ? contentLength + "-byte" : "unknown-length";
      // An empty status message is omitted instead of leaving a double space.
      log.append('\n').append("<-- ").append(response.code()).append(response.message().isEmpty() ? "" : new StringBuilder().append(' ').append(response.message()).toString()).append(' ').append(response.request().url()).append(" (").append(tookMs).append("ms").append(!logHeaders ? ", " + bodySize + " body" : "").append(')');
      if (logHeaders) {
         Headers headers = response.headers();
         int i = 0;

         // Response headers are logged unfiltered, unlike request headers.
         for(int count = headers.size(); i < count; ++i) {
            log.append('\n').append(headers.name(i)).append(": ").append(headers.value(i));
         }

         if (logBody) {
            // promisesBody is false for cases such as HEAD responses or 204 and 304 statuses, so
            // no body is read for them.
            if (HttpHeaders.promisesBody(response)) {
               if (this.isEncoded(response.headers())) {
                  log.append('\n').append("<-- END HTTP (encoded body omitted)");
               } else {
                  BufferedSource source = responseBody.source();
                  // Requesting Long.MAX_VALUE buffers the entire body in the source without
                  // consuming it, so the caller still reads the full body afterwards.
                  source.request(9223372036854775807L);
                  Buffer buffer = source.getBuffer();
                  if (isPlainText(buffer)) {
                     // A body whose declared length is 0 prints no text line, only the END line.
                     if (contentLength != 0L) {
                        // Text is read from a clone, so buffer.size() below still reports the full
                        // size.
                        Buffer clone = buffer.clone();
                        long snapshotSize = clone.size();
                        int length = log.length();
                        long snapshotByteCount;
                        if ((long)length + snapshotSize > 0xc00L) {
                           snapshotByteCount = (long)(3072 - length);
                        } else {
                           snapshotByteCount = snapshotSize;
                        }

                        String body = clone.readString(snapshotByteCount, charsetOrDefault(responseBody.contentType()));
                        log.append('\n').append(body);
                     }

                     // buffer.size() is the number of bytes actually buffered, so it is correct
                     // even when contentLength was -1.
                     log.append('\n').append("<-- END HTTP (").append(buffer.size()).append("-byte body)");
                  } else {
                     log.append('\n').append("<-- END HTTP (binary ").append(buffer.size()).append("-byte body omitted)");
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
