/*
 * Forwards every ArBridge call to a real bridge that is looked up only when it is first needed.
 * The lookup reads a class name from the application's manifest meta-data and builds that class by
 * reflection with the application context. The result is kept in a static volatile field, so all
 * LazyArBridge instances in the process share the bridge after the first lookup. Failed lookups
 * fall back to NOOP. startActivity first queues a fixed set of capability codes for removal and
 * flushes them before handing off to the bridge.
 */
package e.a.e.ar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.capability.CapabilityManager;
import app.util.Logger2;

import com.lanmezo.universal.ar.ArBridge;
import com.lanmezo.universal.ar.ArCoreState;

import java.util.Arrays;

public final class LazyArBridge implements ArBridge {

    public static final Logger2 LOG = Logger2.create("UniversalAr", "UniversalAr");

    public static volatile ArBridge instance;

    public final Context context;

    public LazyArBridge(Context context) {
        this.context = context;
    }

    /**
     * Uses double-checked locking on ArBridge.class. The volatile field makes a bridge set by one
     * thread visible to the others, and the second null check inside the lock stops two threads
     * from both running findBridge.
     */
    public final ArBridge getDelegate() {
        if (instance == null) {
            synchronized (ArBridge.class) {
                if (instance == null) {
                    // Uses the context of whichever instance gets here first, but findBridge only
                    // keeps its application context.
                    instance = findBridge(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void checkArCoreAvailability() {
        getDelegate().checkArCoreAvailability();
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return getDelegate().getActivityClass();
    }

    @Override
    public ArCoreState getArCoreState() {
        return getDelegate().getArCoreState();
    }

    @Override
    public boolean isArCoreUnsupported() {
        return getDelegate().isArCoreUnsupported();
    }

    @Override
    public void startActivity(Activity activity) {
        CapabilityManager capabilityManager = CapabilityManager.getInstance();
        // The codes must be queued before the flush so that they are removed before the AR
        // activity starts.
        capabilityManager.pendingRemove.addAll(
                Arrays.asList("sn", "zo", "fl", "ga", "oc", "cb", "sc", "ns", "uh", "cc", "cp"));
        capabilityManager.flushCapabilities();
        getDelegate().startActivity(activity);
    }

    public static ArBridge findBridge(Context context) {
        LOG.debug("Searching meta-data for [%s]", "com.lanmezo.universal.ar.ArBridge");
        Context applicationContext = context.getApplicationContext();
        try {
            // ApplicationInfo.metaData is null when the manifest declares no meta-data. getString
            // then throws a NullPointerException, which the catch below turns into the NOOP
            // fallback.
            String className = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("com.lanmezo.universal.ar.ArBridge");
            if (!TextUtils.isEmpty(className)) {
                // The named class needs a public constructor taking a Context. A missing class or
                // constructor throws and ends in the catch.
                Object instance = Class.forName(className)
                        .getConstructor(Context.class)
                        .newInstance(applicationContext);
                // A class that is built but does not implement ArBridge is dropped without a log
                // and NOOP is returned.
                if (instance instanceof ArBridge) {
                    LOG.debug("Found: %s", instance);
                    return (ArBridge) instance;
                }
            } else {
                LOG.debug("[%s] is not defined.", "com.lanmezo.universal.ar.ArBridge");
            }
        } catch (Exception e) {
            LOG.error("%s creation error", "com.lanmezo.universal.ar.ArBridge", e.getMessage());
        }
        return NOOP;
    }
}
