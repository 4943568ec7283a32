/*
 * Part of the host stand-in (see Start): the platform's ResultReceiver, as Android runs it. Robolectric's own shadow
 * calls the receiver's onReceiveResult directly, so a receiver rebuilt from a Parcel (as PermissionsActivity.launch
 * hands one to the prompt) answered nobody; here send() is the framework's own: a receiver made from a Parcel
 * forwards to the one it was made from, which posts to its handler.
 */
package host;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(ResultReceiver.class)
public class ShadowResultReceiver {
	@RealObject
	private ResultReceiver realReceiver;

	@Implementation
	protected void send(int resultCode, Bundle resultData) {
		reflector(ResultReceiverReflector.class, realReceiver).send(resultCode, resultData);
	}

	@ForType(ResultReceiver.class)
	interface ResultReceiverReflector {
		@Direct
		void send(int resultCode, Bundle resultData);
	}
}
