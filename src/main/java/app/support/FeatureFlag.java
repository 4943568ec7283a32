/*
 * Binds each feature to a boolean resource and a readable key. isEnabled reads the resource on
 * every call, with no caching. The key is used only in describe's text.
 */
package app.support;

import android.content.Context;

import io.xoi.visionlive.R;

public enum FeatureFlag {
	/**
	 * Each key spells the resource name of its own flag.
	 */
	DEEPLINK(R.bool.universal_feature_deeplink, "universal_feature_deeplink"),
	DEEPLINK_SCHEME(R.bool.universal_feature_deeplink_scheme, "universal_feature_deeplink_scheme"),
	DEEPLINK_URI(R.bool.universal_feature_deeplink_uri, "universal_feature_deeplink_uri"),
	LOADING_ACTIVITY(R.bool.universal_feature_loading_activity, "universal_feature_loading_activity"),
	AGENT(R.bool.universal_feature_agent, "universal_feature_agent"),
	AGENT_NOTIFICATIONS(R.bool.universal_feature_agent_notifications, "universal_feature_agent_notifications"),
	AUTO_VERIFY_APP_LINKS(R.bool.universal_feature_auto_verify_app_links, "universal_feature_auto_verify_app_links"),
	FCM(R.bool.universal_feature_fcm, "universal_feature_fcm"),
	MEDIA_EXPORT(R.bool.universal_feature_media_export, "universal_feature_media_export"),
	CALL_OVERLAY(R.bool.universal_feature_call_overlay, "universal_feature_call_overlay");

	public final int resId;
	public final String key;
	
	FeatureFlag(int resId, String key) {
		this.resId = resId;
		this.key = key;
	}
	
	public boolean isEnabled(Context context) {
		// Resource qualifiers can make the result differ by configuration.
		return context.getResources().getBoolean(resId);
	}

	public String describe(Context context) {
		// Example: "Feature [universal_feature_fcm] is enabled".
		return String.format("Feature [%s] is %s", key, isEnabled(context) ? "enabled" : "disabled");
	}
}
