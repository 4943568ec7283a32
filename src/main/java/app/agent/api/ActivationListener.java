package app.agent.api;

/**
 * Receives the result of activating a temporary token.
 */
public interface ActivationListener {}
