/*
 * Stand-in for the Android device that hosts the app: the README's start command. It runs the app under Robolectric
 * as Android would start it (the providers of the manifest, then the launcher activity, or the component or deep-link
 * URI given on the command line), lets the main looper run, prints the texts the screen shows and writes a PNG of the
 * window under target/.
 *
 * usage: Start [component class | deep-link URI]
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
	public static void main(String[] args) {
		System.setProperty("host.start", args.length > 0 ? args[0] : "");
		Result result = new JUnitCore().run(Request.method(StartScreen.class, "start"));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
