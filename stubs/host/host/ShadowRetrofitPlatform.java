/*
 * Part of the host stand-in (the Android device): on Android, Retrofit hands its callbacks to the main thread (it sees
 * the Dalvik VM and picks its main-looper executor). Under Robolectric it sees a plain JVM and would call back on
 * OkHttp's threads, where the app's callbacks can't touch their views. This shadow gives Retrofit the executor it
 * picks on Android, so callbacks run when the main looper is idled, as on the device.
 */
package host;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {
	@Implementation
	protected static void __staticInitializer__() throws ClassNotFoundException {
		Class<?> platform = Class.forName("retrofit2.Platform");
		Shadow.directInitialize(platform);
		Handler main = new Handler(Looper.getMainLooper());
		ReflectionHelpers.setStaticField(platform, "callbackExecutor", (Executor) main::post);
	}
}
