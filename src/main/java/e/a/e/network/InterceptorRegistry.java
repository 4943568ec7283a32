package e.a.e.network;

import java.util.ArrayList;
import java.util.List;

import o.a0;

public final class InterceptorRegistry {
   /**
    * Static mutable list shared by every caller in the process.
    */
   public static List<a0> interceptors = new ArrayList();
}
