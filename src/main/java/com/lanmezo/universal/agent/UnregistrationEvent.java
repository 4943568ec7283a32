/*
 * Event type that carries nothing; its constructor takes an Agent and keeps none of it.
 */
package com.lanmezo.universal.agent;

public class UnregistrationEvent {
    public UnregistrationEvent(Agent agent) {}
}
