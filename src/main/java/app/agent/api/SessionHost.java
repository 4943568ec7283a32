package app.agent.api;

/**
 * Empty interface that declares no methods.
 */
public interface SessionHost {
}
