/*
 * Stand-in for an AR plug-in library (absent here): the ArBridge implementation that a host app names in its
 * manifest's meta-data "com.lanmezo.universal.ar.ArBridge", built by the SDK with the application context. It plays a
 * device where ARCore is installed and ready; its AR screen is started on the activity it is handed.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanmezo.universal.ar.ArBridge;
import com.lanmezo.universal.ar.ArCoreState;

public class ArPlugin implements ArBridge {
	/** The AR screen of the plug-in. */
	public static class ArActivity extends Activity {
	}

	private ArCoreState state = ArCoreState.UNKNOWN;

	public ArPlugin(Context context) {
	}

	@Override
	public ArCoreState getArCoreState() {
		return state;
	}

	@Override
	public boolean isArCoreUnsupported() {
		return state == ArCoreState.UNSUPPORTED;
	}

	@Override
	public void checkArCoreAvailability() {
		state = ArCoreState.READY;
	}

	@Override
	public Class<? extends Activity> getActivityClass() {
		return ArActivity.class;
	}

	@Override
	public void startActivity(Activity activity) {
		activity.startActivity(new Intent(activity, getActivityClass()));
	}
}
