/*
 * Holds a single static field that callers read and set directly; the class cannot be
 * instantiated.
 */
package app.call.core;

/**
 * Remembers the browser package chosen to open Custom Tabs, so the package scan runs once.
 */
public final class CustomTabsHelper {

    /**
     * Null until a browser supporting Custom Tabs has been found.
     */
    public static String packageNameToUse;

    private CustomTabsHelper() {
    }
}
