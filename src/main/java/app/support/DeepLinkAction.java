/*
 * Turns deep-link URIs into session data and runs the actions chosen for them. parseDeepLink
 * copies query parameters into a new SessionState. Each nested subclass is a command whose execute
 * first calls the base method, which logs it, and then does its own work. The stateless actions
 * are shared through static instances.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import app.call.Universal;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;

import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.util.UniversalSettings;

import java.util.Arrays;
import java.util.List;

import app.util.Logger2;

public abstract class DeepLinkAction {

	public static final Logger2 LOG = Logger2.create("DEEPLINK", "DEEPLINK");

	/**
	 * The whole URI is kept as userName. getQueryParameter returns null for an absent parameter,
	 * leaving that field null.
	 */
	public static SessionState parseDeepLink(Uri data, Environment environment) {
		SessionState result = new SessionState();
		result.environment = environment;
		result.userName = data.toString();

		result.ticket = data.getQueryParameter("lanmezo");
		result.codeValue = data.getQueryParameter("displayname");
		result.routingTarget = data.getQueryParameter("uid");
		result.calleeId = data.getQueryParameter("calleeid");
		result.pincode = data.getQueryParameter("pin");
		result.token = data.getQueryParameter("callNotStartedUrl");

		String invitationStr = data.getQueryParameter("invitation");
		Integer invitationsInt;
		// Example: invitation=3 sets maxAttendees to 3 and role to ATTENDEE. An absent value or
		// one like "abc" leaves maxAttendees null and the role unchanged.
		if (invitationStr != null) {
			try {
				invitationsInt = Integer.valueOf(invitationStr);
			} catch (NumberFormatException e) {
				invitationsInt = null;
			}
		} else {
			invitationsInt = null;
		}

		result.maxAttendees = invitationsInt;
		if (invitationsInt != null) result.role = UsecaseBuilder.Role.ATTENDEE;

		return result;
	}

	/**
	 * Example: expecting 2 segments and receiving [a, b, c] logs "Expected [2] segments but got
	 * [3]" and returns false.
	 */
	public static boolean checkSegmentCount(List<String> pathSegments, int expectedSize) {
		if (pathSegments.size() == expectedSize) {
			return true;
		} else {
			LOG.error("Expected [%d] segments but got [%d] instead. Segments=%s",
					expectedSize, pathSegments.size(), Arrays.toString(pathSegments.toArray()));
			return false;
		}
	}

	/**
	 * Protected, so only subclasses create actions.
	 */
	protected DeepLinkAction() {
	}

	/**
	 * Subclasses call this first, so every executed action is logged once before it acts.
	 */
	public void execute(Context context) {
		LOG.debug("execute(%s)", this);
	}


	public static class UnsupportedDeepLinkAction extends DeepLinkAction {

		public static final UnsupportedDeepLinkAction INSTANCE = new UnsupportedDeepLinkAction();

		public UnsupportedDeepLinkAction() {
		}

		@Override
		public void execute(Context context) {
			super.execute(context);
			if (LOG.errorEnabled) Log.e(LOG.tag, "Unsupported deeplink...");
		}
	}

	public static class MalformedDeepLinkAction extends DeepLinkAction {
		public static final MalformedDeepLinkAction INSTANCE = new MalformedDeepLinkAction();

		public MalformedDeepLinkAction() {
		}

		@Override
		public void execute(Context context) {
			super.execute(context);
			if (LOG.errorEnabled) Log.e(LOG.tag, "Malformed deeplink...");
		}
	}

	public static class LaunchAppAction extends DeepLinkAction {

		public static final LaunchAppAction INSTANCE = new LaunchAppAction();

		public LaunchAppAction() {
		}

		@Override
		public void execute(Context context) {
			super.execute(context);

			final PackageManager pm = context.getPackageManager();

			// Returns null when the package has no launcher activity, and then nothing is started.
			Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
			if (intent == null) return;
			// NEW_TASK is needed because the context may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Skips starting when nothing resolves the intent, avoiding an
			// ActivityNotFoundException.
			if (intent.resolveActivity(pm) == null) {
				return;
			}

			context.startActivity(intent);
		}
	}

	public static class StepLaunchAction extends DeepLinkAction {

		public final Step step;

		public StepLaunchAction(Step step) {
			this.step = step;
		}

		@Override
		public void execute(Context context) {
			super.execute(context);
			Step step = this.step;
			// A null step is logged and no scenario starts.
			if (step == null) {
				if (LOG.errorEnabled) Log.e(LOG.tag, "Step is null...");
			} else {
				Universal.start(new Scenario(step));
			}
		}
	}

	public static class DebugModeAction extends DeepLinkAction {

		public final boolean enabled;

		public DebugModeAction(boolean enabled) {
			this.enabled = enabled;
		}

		@Override
		public void execute(Context context) {
			super.execute(context);

			UniversalSettings settings = Universal.instance.settings;
			// Enabling sets verbosity 2 and turns the API interceptor on. Disabling sets 5 and
			// turns it off.
			settings.loggerVerbosity().set(enabled ? 2 : 5);
			settings.apiInterceptor().set(enabled);

			Toast.makeText(context, "Debug mode " + (enabled ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
		}

		/**
		 * Shared instances for the two fixed states.
		 */
		public static final DebugModeAction ENABLED = new DebugModeAction(true);
		public static final DebugModeAction DISABLED = new DebugModeAction(false);
	}
}
