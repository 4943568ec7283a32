/*
 * Part of the call-engine stand-in (see ShadowJni): the engine's native library can't be had here, so loading it
 * does nothing; ShadowJni does the engine's part in Java.
 */
package host;

import net.midanex.sdk.Rtcc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Rtcc.class)
public class ShadowRtcc {
	@Implementation
	protected void loadLibrary() {
	}
}
