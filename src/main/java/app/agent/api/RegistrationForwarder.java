/*
 * Wraps another AgentRequests so that either outcome first clears the controller's inFlight flag
 * and then delegates. A successful start is also broadcast as a RegistrationEvent on the Rtcc bus.
 */
package app.agent.api;

import com.lanmezo.universal.agent.RegistrationEvent;

import net.midanex.sdk.Rtcc;

public class RegistrationForwarder implements AgentRequests {

    public final AgentManager controller;
    public final AgentRequests delegate;

    public RegistrationForwarder(AgentManager controller, AgentRequests delegate) {
        this.controller = controller;
        this.delegate = delegate;
    }

    @Override
    public void execute(AgentStartRequest request) {
        // Cleared before the delegate runs, so a delegate that checks inFlight sees it false.
        controller.inFlight.set(false);
        delegate.execute(request);
        // Posted after the delegate returns and carries the started agent.
        Rtcc.instance().bus().post(new RegistrationEvent(request.agent));
    }

    @Override
    public void cancel(AgentCancelRequest request) {
        controller.inFlight.set(false);
        delegate.cancel(request);
    }
}
