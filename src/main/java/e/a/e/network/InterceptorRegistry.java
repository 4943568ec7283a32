/*
 * Holds a shared, mutable, static list of OkHttp interceptors.
 */
package e.a.e.network;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

public final class InterceptorRegistry {
   public static List<Interceptor> interceptors = new ArrayList();
}
