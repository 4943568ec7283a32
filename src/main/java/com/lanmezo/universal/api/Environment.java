/*
 * Maps an environment string to one of five fixed API targets, each holding a match pattern, a
 * default base URL and a platform number. Callers resolve a constant with with(), may set an
 * override URL on it, and then read baseUrl(), which prefers the override when it is non-empty.
 */
package com.lanmezo.universal.api;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.regex.Pattern;

@Keep
public enum Environment {
    PPR_US("-usppr", "https://api-usppr.lanmezo.com/api/", 1),
    PROD_US("-us", "https://api-us.lanmezo.com/api/", 1),
    PROD("prod", "https://api.lanmezo.com/api/", 0),
    PPR("ppr", "https://api-ppr.lanmezo.com/api/", 0),
    QUALIF("qualif", "https://api-qualif.lanmezo.com/api/", 0);

    private final String value;
    private final String baseUrl;
    private int environmentPlatform;

    private Pattern pattern;
    private String overrideBaseUrl;

    Environment(String value, String baseUrl, int environmentPlatform) {
        this.value = value;
        this.baseUrl = baseUrl;
        this.environmentPlatform = environmentPlatform;
    }

    /**
     * Patterns are compiled on first use, cached on each constant, and tried in declaration order
     * with find(), so a substring is enough: "app-usppr" hits PPR_US before PROD_US's "-us" is
     * tried, while "app-us" falls to PROD_US. Null, empty or unmatched input gives PROD.
     */
    public static Environment with(String value) {
        if (value == null || value.isEmpty()) {
            return PROD;
        }
        for (Environment environment : values()) {
            if (environment.pattern == null) {
                environment.pattern = Pattern.compile(environment.value);
            }
            if (environment.pattern.matcher(value).find()) {
                return environment;
            }
        }
        return PROD;
    }

    public final String baseUrl() {
        return !TextUtils.isEmpty(overrideBaseUrl) ? overrideBaseUrl : baseUrl;
    }

    public int getEnvironmentPlatform() {
        return environmentPlatform;
    }

    /**
     * The override is stored on the enum constant, so every holder of that constant sees it; null
     * or empty brings back the default URL.
     */
    public void overrideBaseUrl(String overrideBaseUrl) {
        this.overrideBaseUrl = overrideBaseUrl;
    }
}
