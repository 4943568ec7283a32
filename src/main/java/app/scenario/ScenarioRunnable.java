/*
 * Advances a scenario one move per run on its executor. It first appends any supplied steps, then
 * acts only while the scenario is ACTIVE. It ends the scenario when there is no current step, or
 * starts an IDLE current step. For states that the switch map sends to cases 3 and 4, it removes
 * the current step and queues another run of itself with an empty step array.
 */
package app.scenario;

import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.StepSwitchMap;

import java.util.Arrays;

public class ScenarioRunnable implements Runnable {
    public final Scenario scenario;

    public final Step[] steps;

    public ScenarioRunnable(Scenario scenario, Step[] steps) {
        this.scenario = scenario;
        this.steps = steps;
    }

    @Override
    public void run() {
        Scenario scenario = this.scenario;
        Step[] steps = this.steps;

        // A null or empty array adds nothing; reruns pass an empty array so that only the state
        // checks repeat.
        if (steps != null && steps.length != 0) {
            scenario.steps.addAll(Arrays.asList(steps));
        }
        if (scenario.state == Scenario.State.ACTIVE) {
            Step current = scenario.getCurrentStep();
            if (current == null) {
                scenario.setStatus(Scenario.State.ENDED);
            } else {
                // StepSwitchMap turns the step state's ordinal into a case number, and only cases
                // 1, 3 and 4 act.
                switch (StepSwitchMap.stepStateOrdinals[current.state.ordinal()]) {
                    case 1:
                        // Case 1 still proceeds only for IDLE, so a step that has already started
                        // is not started again.
                        if (current.state != Step.State.IDLE) {
                            return;
                        }
                        {
                            // The step is bound to the scenario before start runs, and it is
                            // marked ACTIVE before onReset.
                            current.scenario = scenario;

                            Step.LOG2.debug("onBind(%s)", current.description);
                            current.start(scenario);
                            current.setState(Step.State.ACTIVE);
                            Step.LOG2.debug("run(%s)", current.description);
                            current.onReset();
                        }

                        return;
                    case 3:
                    case 4:
                        // The current step is finished: drop it and schedule the next one.
                        scenario.steps.poll();
                        // Queuing the next run as a separate task lets this run return first
                        // instead of recursing.
                        scenario.mainExecutor.execute(new ScenarioRunnable(scenario, new Step[]{}));
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
