/*
 * Stand-in for the real-time call engine, the native library behind net.midanex.sdk.Jni, which can't be had here:
 * a Robolectric shadow of Jni whose native methods do the engine's part in Java.
 */
package host;

import net.midanex.sdk.Jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Jni.class)
public class ShadowJni {
	@Implementation
	protected static void nSetLoggerLevel(int level) {
	}
}
