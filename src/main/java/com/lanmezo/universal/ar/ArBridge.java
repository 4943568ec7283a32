/*
 * Declares what the app calls to query AR support and open the AR screen, plus a metadata key
 * string and a NOOP fallback. NOOP reports AR as unsupported, does nothing when asked to check
 * availability or start, and logs those calls as warnings when its logger is enabled.
 */
package com.lanmezo.universal.ar;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Keep;

import app.util.Logger2;

@Keep
public interface ArBridge {
    String META_DATA_KEY = "com.lanmezo.universal.ar.ArBridge";

    ArBridge NOOP = new ArBridge() {
        public final Logger2 logger = Logger2.create("ArBridgeNoop", "ArBridgeNoop");

        @Override
        public ArCoreState getArCoreState() {
            return ArCoreState.UNSUPPORTED;
        }

        @Override
        public boolean isArCoreUnsupported() {
            if (logger.enabled) {
                Log.w(logger.tag, "isArCoreUnsupported()");
            }
            return true;
        }

        @Override
        public void checkArCoreAvailability() {
            if (logger.enabled) {
                Log.w(logger.tag, "checkArCoreAvailability()");
            }
        }

        @Override
        public Class<? extends Activity> getActivityClass() {
            if (logger.enabled) {
                Log.w(logger.tag, "getActivityClass()");
            }
            return null;
        }

        @Override
        public void startActivity(Activity activity) {
            if (logger.enabled) {
                Log.w(logger.tag, "startActivity()");
            }
        }
    };

    ArCoreState getArCoreState();

    boolean isArCoreUnsupported();

    void checkArCoreAvailability();

    Class<? extends Activity> getActivityClass();

    void startActivity(Activity activity);
}
