/*
 * Part of the host stand-in (see Start): the Robolectric run that starts the app and shows its screen.
 */
package host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		String what = System.getProperty("host.start", "");
		Host.startApp();
		Intent intent = Screens.intentFor(what);
		if (intent == null) {
			System.out.println("The build holds no launcher activity yet (no MAIN/LAUNCHER activity in the manifest).");
			return;
		}
		Activity activity = Screens.launch(intent);
		System.out.println("Screen: " + activity.getClass().getName());
		for (String text : Screens.visibleTexts(activity)) {
			System.out.println("  " + text);
		}
		System.out.println("Window picture: " + Screens.writePng(activity, "target/screen.png"));
	}
}
