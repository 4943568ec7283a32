/*
 * Holds its step and cancels it on failure; the state check below makes a failure that arrives
 * before the step is ACTIVE, or after it has ended, do nothing.
 */
package app.call.step;

import com.lanmezo.universal.scenario.Step;

import app.agent.AgentManager;

/**
 * Listens to the call creation of a guest pincode step; a failure cancels the step.
 */
public class ScenarioListener implements AgentManager.CallsListener {

    public final GuestPincodeCallStep step;

    public ScenarioListener(GuestPincodeCallStep step) {
        this.step = step;
    }

    public void onFailed() {
        // A failure only cancels the step while it is still ACTIVE.
        if (step.state != Step.State.ACTIVE) {
            return;
        }
        step.cancel();
    }
}
