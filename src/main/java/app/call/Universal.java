/*
 * Sets up the SDK's process-wide singleton and forwards SDK bus events to its managers. Rtcc.init
 * must run before the constructor, because the constructor registers the new instance on the Rtcc
 * bus; init keeps that order and creates the instance only once. The static start method then goes
 * through the shared ScenarioManager, and the subscriber methods react to permission, call-status,
 * ping and undelivered events. Every static accessor reads instance, so each one needs init to
 * have run.
 */
package app.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.internal.model.DeviceMonitoring;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.permission.PermissionsEvent;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.util.UniversalSettings;

import app.sdk.universal.agent.PermissionManager;
import app.agent.api.AgentManager;
import e.a.e.ar.LazyArBridge;
import app.media.export.UploadScheduler;
import app.universal.fcm.FcmManager;
import app.scenario.ScenarioManager;

import java.util.Arrays;
import java.util.IllegalFormatException;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.util.DeadEvent;

import app.eventbus.Subscribe;
import app.util.Preconditions;
import app.util.Logger2;

public final class Universal {

    public static final Logger2 LOG = Logger2.create("UNIVERSAL", "UNIVERSAL");
    /**
     * Bound to the main looper in the static initializer, so anything posted to it runs on the UI
     * thread.
     */
    public static final Handler MAIN_HANDLER;

    static {
        // Logs the build information of the SDK
        Object[] buildInfo = {"4.6.0", 40600000, "2021-10-04 08:58:37 UTC", "9f66fce", "release"};
        // If the pattern and arguments disagree, the catch logs the raw pattern with the argument
        // array instead, so loading the class never fails on this log line.
        try {
            Log.v(LOG.tag, String.format(LOG.locale, "Version:%s, Code:%d, Date:%s, Git:#%s, Type:%s", buildInfo));
        } catch (IllegalFormatException e) {
            Log.v(LOG.tag, "Version:%s, Code:%d, Date:%s, Git:#%s, Type:%s" + " -> " + Arrays.toString(buildInfo), e);
        }
        MAIN_HANDLER = new Handler(Looper.getMainLooper());
    }

    /**
     * <p>Register a listener that will receive events.</p>
     *
     * @param listener The listener that will receive the events; MUST NOT be null.
     */
    public static void register(final Object listener) {
        // A null listener fails here before the bus is touched.
        Preconditions.notNull(listener, "listener");
        Rtcc.instance().bus().register(listener);
    }

    /**
     * <p>Unregister a listener which have called {@link #register(Object)}.</p>
     *
     * @param listener The listener that has previously registered; MUST NOT be null.
     */
    public static void unregister(final Object listener) {
        Preconditions.notNull(listener, "listener");
        Rtcc.instance().bus().unregister(listener);
    }

    @SuppressLint("StaticFieldLeak")
    public static Universal instance;
    public final Context appContext;
    public final UniversalSettings settings;
    public final FcmManager fcmManager;
    public final AgentManager preferences;
    public final app.agent.AgentManager agentManager;
    public final PermissionManager permissions;
    public final UploadScheduler notifications;
    public final ScenarioManager scenarioManager;
    public final LazyArBridge callOverlay;
    /**
     * The device's battery, SIM and Wi-Fi, sent to the other side from a call's start to its end.
     */
    public DeviceMonitoring deviceMonitoring;

    public static UniversalSettings getSettings() {
        return instance.settings;
    }

    public static AgentManager getPreferences() {
        return instance.preferences;
    }


    /**
     * Callers go through init, which runs Rtcc.init first; register below posts to the Rtcc bus,
     * and every static accessor relies on instance being set.
     */
    public Universal(Context context) {
        AppContext.errorHandler = Throwable::printStackTrace;
        register(this);
        // The application context is kept so the singleton does not hold on to a short-lived
        // Activity.
        appContext = context.getApplicationContext();

        //Initialize manager
        settings = new UniversalSettings(appContext);
        fcmManager = new FcmManager(appContext);
        preferences = new AgentManager(appContext);
        agentManager = new app.agent.AgentManager(appContext);
        permissions = new PermissionManager(appContext);
        notifications = new UploadScheduler(appContext);
        scenarioManager = new ScenarioManager();
        callOverlay = new LazyArBridge(appContext);

        //Initialize CallOverlay
        CallOverlay.instance(appContext);
    }

    public static void init(Context context) {

        Rtcc.init(context);
        // Double-checked: Rtcc.init runs on every call, but the instance and the call graph are
        // built only by the first caller to enter the lock.
        if (instance == null) {
            synchronized (Universal.class) {
                if (instance == null) {
                    instance = new Universal(context);
                    // The call graph is built once, with the instance, and read back through
                    // AppContext.getCurrent().
                    StartState.Holder.instance = new SpokenLanguagesProvider(new DaggerCallComponent(new ContextHolder(instance.appContext), null));
                }
            }
        }
    }


    /**
     * Needs init to have run, since it reads instance.scenarioManager; the manager's lock
     * serialises starts.
     */
    public static void start(final Scenario scenario) {
        LOG.info(String.format("Universal.start(scenario=%s)", scenario));
        ScenarioManager manager = instance.scenarioManager;
        synchronized (manager.lock) {
            Logger2 managerLog = ScenarioManager.LOG;
            managerLog.debug("start(%s)", ScenarioManager.describeScenario(scenario));
            Preconditions.notNull(scenario, "scenario");
            Scenario.State state = scenario.state;
            Scenario.State idle = Scenario.State.IDLE;
            // A scenario that is not IDLE is only logged and is never stored or started.
            if (state != idle) {
                managerLog.error("Scenario must be in [%s] status to be started, but was [%s]", idle, state);
            } else {
                Scenario current = manager.scenario;
                if (current != null) {
                    // An ENDED scenario is replaced, an ACTIVE one is resumed and the new scenario
                    // is dropped, and any other state is replaced without a log line.
                    switch (current.state) {
                        case ENDED:
                            managerLog.debug("Replacing [%s] with [%s]", ScenarioManager.describeScenario(current), ScenarioManager.describeScenario(scenario));
                            break;
                        case ACTIVE:
                            if (managerLog.errorEnabled) {
                                Log.e(managerLog.tag, "Can't start a new Scenario while another Scenario is currently running...");
                            }
                            current.resume();
                            return;
                        default:
                            break;
                    }
                }
                manager.scenario = scenario;
                scenario.start();
            }
        }
    }

    @Subscribe
    public void onPermissionsEvent(final PermissionsEvent event) {
        // Stops at the first denied result; an empty result array counts as granted, so nothing is
        // logged.
        boolean granted = true;
        for (int r : event.grantResults) {
            granted = (r != PackageManager.PERMISSION_DENIED);
            if (!granted) {
                break;
            }
        }
        if (!granted) {
            LOG.info(event.toString());
        }
    }

    @Subscribe
    public void onCallStatusEvent(final StatusEvent event) {
        // ACTIVE stops any earlier monitor before starting a fresh one for the current user, so a
        // second ACTIVE status does not leave two running.
        if (event.status == Call.CallStatus.ACTIVE) {
            // A call torn down with its session reports no end: its monitoring stops here.
            DeviceMonitoring.stopMonitoring(deviceMonitoring);
            deviceMonitoring = new DeviceMonitoring(appContext, Rtcc.instance().user());
            DeviceMonitoring.startMonitoring(deviceMonitoring);
        } else if (event.status == Call.CallStatus.ENDED) {
            DeviceMonitoring.stopMonitoring(deviceMonitoring);
        }
    }

    @Subscribe
    public void onPing(final Ping ping) {
        // Each ping from the bus becomes a notification built from the application context.
        UniversalNotification.PING.show(appContext, ping);
    }

    @Subscribe
    public void onDeadEvent(final DeadEvent<?> deadEvent) {
        // Only undelivered consent requests are reported; other dead events are ignored.
        if (deadEvent.event instanceof ConsentRequestEvent) {
            if (LOG.errorEnabled) {
                Log.e(LOG.tag, "Consent requested but there is currently no listener!");
            }
        }
    }
}
