/*
 * Carries the newly registered agent to bus subscribers.
 */
package com.lanmezo.universal.agent;

/**
 * Posted on the bus once an agent registration has completed.
 */
public class RegistrationEvent {
    public final Agent agent;

    public RegistrationEvent(Agent agent) {
        this.agent = agent;
    }
}
