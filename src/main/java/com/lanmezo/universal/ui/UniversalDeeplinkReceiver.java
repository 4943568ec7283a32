/*
 * Activity with no UI. It turns the incoming intent's URI into one DeepLinkAction, runs that
 * action with the application context, and finishes inside onCreate. For http and https links, the
 * first path segment chooses the action and the second carries its argument. Other schemes are
 * read from the "mode" and "token" query parameters plus the session state parsed from the URI. A
 * missing or empty link launches the app. Bad input produces a malformed or unsupported action.
 */
package com.lanmezo.universal.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.call.Universal;
import app.support.DeepLinkAction;
import app.call.step.AgentRegistrationStep;
import app.call.step.FetchReferenceStep;
import app.session.state.SessionState;

import com.lanmezo.universal.api.Environment;

import java.util.List;
import java.util.Locale;

public class UniversalDeeplinkReceiver extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Universal.LOG.debugEnabled) Log.d(Universal.LOG.tag, "UniversalDeeplinkReceiver.onCreate()");
		final Intent intent = getIntent();
		Universal.LOG.info(String.format("Universal.start(intent=%s)", intent));
		// Only a null intent sets err; no action then runs, but the activity still finishes.
		boolean err;
		if (intent == null) {
			Universal.LOG.error("[%s] must not be null", "intent");
			err = true;
		} else {
			err = false;
		}
		if (!err) {
			final Uri uri = intent.getData();
			DeepLinkAction.LOG.debug("parse(%s)", uri);
			final DeepLinkAction action;
			if (uri == null) {
				// If there is no valid deep link, launch the app.
				action = DeepLinkAction.LaunchAppAction.INSTANCE;
			} else {
				final String scheme = uri.getScheme();
				if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
					// Web links take their Environment from the host; other schemes use the path.
					SessionState sessionState = DeepLinkAction.parseDeepLink(uri, Environment.with(uri.getHost()));
					List<String> segments = uri.getPathSegments();
					if (segments.isEmpty()) {
						action = DeepLinkAction.LaunchAppAction.INSTANCE;
					} else {
						final String actionString = segments.get(0);
						switch (actionString) {
							// For example, the path "/register/abc" starts an
							// AgentRegistrationStep with "abc", unless checkSegmentCount rejects
							// the list for 2.
							case "register":
								if (!DeepLinkAction.checkSegmentCount(segments, 2)) {
									action = DeepLinkAction.MalformedDeepLinkAction.INSTANCE;
								} else {
									final String linkCode = segments.get(1);
									action = new DeepLinkAction.StepLaunchAction(new AgentRegistrationStep(linkCode, sessionState));
								}
								break;

							// All five path names share one route: the second segment becomes the
							// session state's ticket before a FetchReferenceStep is created.
							case "call":
							case "mobile":
							case "app_webrtc":
							case "noapp":
							case "noapp_webrtc":
								if (!DeepLinkAction.checkSegmentCount(segments, 2)) {
									action = DeepLinkAction.MalformedDeepLinkAction.INSTANCE;
								} else {
									final String lanmezo = segments.get(1);
									sessionState.ticket = lanmezo;
									action = new DeepLinkAction.StepLaunchAction(FetchReferenceStep.create(sessionState));
								}
								break;

							case "debug": {
								if (!DeepLinkAction.checkSegmentCount(segments, 2)) {
									action = DeepLinkAction.MalformedDeepLinkAction.INSTANCE;
								} else {
									final String mode = segments.get(1);
									// Lowercasing with Locale.ROOT makes "TRUE" match on any
									// device locale. Only "true" and "false" are accepted.
									switch (mode.toLowerCase(Locale.ROOT)) {
										case "true":
											action = DeepLinkAction.DebugModeAction.ENABLED;
											break;
										case "false":
											action = DeepLinkAction.DebugModeAction.DISABLED;
											break;
										default:
											DeepLinkAction.LOG.error("Unsupported debug value [%s]", mode);
											action = DeepLinkAction.MalformedDeepLinkAction.INSTANCE;
											break;
									}
								}
								break;
							}

							default:
								DeepLinkAction.LOG.error("Unsupported action [%s]", actionString);
								action = DeepLinkAction.UnsupportedDeepLinkAction.INSTANCE;
								break;
						}
					}
				} else {
					final String deepLinkPath = uri.getSchemeSpecificPart();
					if (TextUtils.isEmpty(deepLinkPath) || "//".equalsIgnoreCase(deepLinkPath)) {
						// If there is no valid deep link, launch the app.
						action = DeepLinkAction.LaunchAppAction.INSTANCE;
					} else {
						SessionState sessionState = DeepLinkAction.parseDeepLink(uri, Environment.with(uri.getPath()));
						final String mode = uri.getQueryParameter("mode");
						// mode=register needs a token. Any other mode needs parseDeepLink to have
						// filled a non-empty ticket.
						if (TextUtils.equals("register", mode)) {
							final String token = uri.getQueryParameter("token");
							if (token == null) {
								if (DeepLinkAction.LOG.errorEnabled) {
									Log.e(DeepLinkAction.LOG.tag, "Expected [token] as query parameter!");
								}
								action = DeepLinkAction.MalformedDeepLinkAction.INSTANCE;
							} else {
								action = new DeepLinkAction.StepLaunchAction(new AgentRegistrationStep(token, sessionState));
							}
						} else if(TextUtils.isEmpty(sessionState.ticket)) {
							if (DeepLinkAction.LOG.errorEnabled) {
								Log.e(DeepLinkAction.LOG.tag, "Expected [lanmezo] as query parameter!");
							}
							action = DeepLinkAction.MalformedDeepLinkAction.INSTANCE;
						} else {
							action = new DeepLinkAction.StepLaunchAction(FetchReferenceStep.create(sessionState));
						}
					}
				}
			}
			// Every branch above assigns action, so exactly one action runs per non-null intent.
			action.execute(Universal.instance.appContext);
		}
		finish();
	}
}
