/*
 * Pairs a FetchReferenceStep with its session builder and fails the step whenever the invitation
 * reports a failure, whatever the step's state is.
 */
package app.call.step;

import app.agent.AgentManager;
import app.session.state.UsecaseBuilder;

/**
 * Listens to the conference invitation of a reference step; a failure fails the step.
 */
public class ScenarioStepListener implements AgentManager.ConferenceInvitationListener {

    public final FetchReferenceStep step;
    public final UsecaseBuilder builder;

    public ScenarioStepListener(FetchReferenceStep step, UsecaseBuilder builder) {
        this.step = step;
        this.builder = builder;
    }

    public void onFailed() {
        step.failWith();
    }
}
