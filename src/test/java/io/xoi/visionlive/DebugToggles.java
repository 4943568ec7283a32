/*
 * JUnit rule: before each test it saves the default uncaught-exception handler. After the test it
 * sends the debug-off link, restores that handler and stops the host, in that order.
 */
package io.xoi.visionlive;

import org.junit.rules.ExternalResource;

import host.Host;
import host.Screens;

/**
 * The debug deep link's toggles reach past the app's process (the default uncaught-exception handler, the logcat
 * recorder, the loggers): each test ends with the debug link turning them all off, the platform's handler back, and
 * the app stopped.
 */
final class DebugToggles extends ExternalResource {
	/** The default uncaught-exception handler the test started with. */
	Thread.UncaughtExceptionHandler platformHandler;

	@Override
	protected void before() {
		platformHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	protected void after() {
		try {
			// The link needs the host still running, so Host.stop comes last. A
			// ClassNotFoundException from the launch fails the test as an AssertionError.
			Screens.launch(Screens.intentFor("visionlive-debug://debug/false?permanentNotification=false"));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Thread.setDefaultUncaughtExceptionHandler(platformHandler);
		Host.stop();
	}
}
