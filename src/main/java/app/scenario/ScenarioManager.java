/*
 * Tracks the single current scenario and answers state and step queries about it. It registers on
 * the SDK event bus at construction and clears its reference when a status event reports that same
 * scenario as ENDED. interrupt and the event handler synchronize on one lock, while the getters
 * read the field once into a local without locking.
 */
package app.scenario;

import android.util.Log;

import app.eventbus.Subscribe;
import app.util.Logger2;

import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Rtcc;

public class ScenarioManager {
    public static final Logger2 LOG = Logger2.create("UniversalScenario", "UniversalScenario");

    public final Object lock = new Object();
    public Scenario scenario;

    public ScenarioManager() {
        // From here on the bus holds this instance, and events reach it through the Subscribe
        // method.
        Rtcc.instance().bus().register(this);
    }

    public static String describeScenario(final Scenario scenario) {
        if (scenario == null) {
            return null;
        }
        // Produces a class-name@hex-hash label in the style of Object.toString, or null for a null
        // scenario.
        return Scenario.class.getName() + '@' + Integer.toHexString(scenario.hashCode());
    }

    public void interrupt() {
        synchronized (lock) {
            if (LOG.enabled) Log.i(LOG.tag, "interrupt()");
            final Scenario scenario = this.scenario;
            if (scenario != null) {
                scenario.interrupt();
            }
        }
    }

    public Scenario.State getStatus() {
        final Scenario scenario = this.scenario;
        final Scenario.State status;
        if (scenario == null) {
            // Having no scenario counts as IDLE.
            status = Scenario.State.IDLE;
        } else {
            status = scenario.state;
        }
        return status;
    }

    public Step getCurrentStep() {
        final Scenario scenario = this.scenario;
        return scenario == null ? null : scenario.getCurrentStep();
    }

    @Subscribe
    public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        synchronized (lock) {
            final Scenario.State status = event.status;
            switch (status) {
                case ENDED:
                    // Comparing by identity keeps an ENDED event from an older scenario from
                    // clearing a newer one.
                    if (this.scenario == event.scenario) {
                        this.scenario = null;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
