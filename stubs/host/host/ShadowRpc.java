/*
 * Stand-in for Google Play services' instance-ID service (the com.google.android.gms app, which can't be had here).
 * Firebase's own classes run for real (FirebaseApp, FirebaseInstanceId with its token store, Firebase installations);
 * the Play-services client they reach that service through, cloudmessaging.Rpc, hands its request to this shadow,
 * which does the service's part: it issues a registration token for the app instance, sender and scope (the same
 * one again until it is deleted) and forgets it on a delete.
 */
package host;

import android.os.Bundle;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Rpc.class)
public class ShadowRpc {
	/** "instance|sender|scope" -> registration token, as the device's Play services keeps them */
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();

	@Implementation
	protected Task<Bundle> send(Bundle request) {
		String instance = request.getString("appid");
		String key = instance + "|" + request.getString("sender") + "|" + request.getString("scope");
		Bundle answer = new Bundle();
		if ("1".equals(request.getString("delete"))) {
			if ("delete".equals(request.getString("iid-operation"))) {
				tokens.keySet().removeIf(k -> k.startsWith(instance + "|"));
			} else {
				tokens.remove(key);
			}
			answer.putString("unregistered", instance);
		} else {
			answer.putString("registration_id", tokens.computeIfAbsent(key, k -> instance + ":" + ShadowFirebaseInstallationServiceClient.secret()));
		}
		// The returned task is already complete, whereas the real Rpc completes its task later,
		// once Play services replies.
		return Tasks.forResult(answer);
	}
}
